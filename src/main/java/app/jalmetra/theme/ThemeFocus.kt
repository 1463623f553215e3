/*
 * Holds optional focus-indicator settings (ring, fill, underline, blink), with null meaning unset;
 * overlay merges field by field, and top's non-null values win.
 */
package app.jalmetra.theme

/**
 * Styling for the focus indicator.
 */
data class ThemeFocus(
    val ringDp: Float? = null,
    val ringColor: Int? = null,
    val fill: ThemeFill? = null,
    val onFill: Int? = null,
    val underline: ThemeGradient? = null,
    val underlineDp: Float? = null,
    val blink: Boolean? = null,
) {
    /**
     * True only when all seven fields are null; blink set to false already makes it non-empty.
     */
    val isEmpty: Boolean get() = this == ThemeFocus()

    /** [top] overrides this field-by-field. */
    fun overlay(top: ThemeFocus) = ThemeFocus(
        ringDp = top.ringDp ?: ringDp,
        ringColor = top.ringColor ?: ringColor,
        fill = top.fill ?: fill,
        onFill = top.onFill ?: onFill,
        underline = top.underline ?: underline,
        underlineDp = top.underlineDp ?: underlineDp,
        blink = top.blink ?: blink,
    )
}
