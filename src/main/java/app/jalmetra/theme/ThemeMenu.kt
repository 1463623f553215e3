package app.jalmetra.theme

/**
 * Themed menu styling. Every field is optional; a null value means "not set".
 */
data class ThemeMenu(
    val cornerRadiusDp: Float? = null,
    val fill: ThemeFill? = null,
    val opacity: Float? = null,
    val blurDp: Float? = null,
    val borderColor: Int? = null,
    val borderDp: Float? = null,
    val glowDp: Float? = null,
    val focusFill: Int? = null,
    val onFocus: Int? = null,
) {
    /**
     * Data-class equality against an all-null instance, so this is true only when no field is set.
     * Passing such a value as top to overlay returns a copy equal to the base.
     */
    val isEmpty: Boolean get() = this == ThemeMenu()

    /** Returns a copy where every non-null field of [top] replaces this one's. */
    fun overlay(top: ThemeMenu): ThemeMenu = ThemeMenu(
        cornerRadiusDp = top.cornerRadiusDp ?: cornerRadiusDp,
        fill = top.fill ?: fill,
        opacity = top.opacity ?: opacity,
        blurDp = top.blurDp ?: blurDp,
        borderColor = top.borderColor ?: borderColor,
        borderDp = top.borderDp ?: borderDp,
        glowDp = top.glowDp ?: glowDp,
        focusFill = top.focusFill ?: focusFill,
        onFocus = top.onFocus ?: onFocus,
    )
}
