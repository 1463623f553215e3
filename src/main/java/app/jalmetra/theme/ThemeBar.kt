package app.jalmetra.theme

/**
 * Optional bar styling; every unset field is null.
 */
data class ThemeBar(
    /** Fill color. */
    val color: Int? = null,
    /** Fill as a [ThemeFill]. */
    val fill: ThemeFill? = null,
    /** Border color and width. */
    val borderColor: Int? = null,
    val borderDp: Float? = null,
    /** Glow color and size. */
    val glowColor: Int? = null,
    val glowDp: Float? = null,
    /** Blur radius. */
    val blurDp: Float? = null,
    /** Text color. */
    val textColor: Int? = null,
    /** Bar height multiplier. */
    val heightScale: Float? = null,
) {
    val isEmpty: Boolean get() = this == ThemeBar()

    /** Fields set in [top] win; unset ones fall back to this bar. */
    fun overlay(top: ThemeBar): ThemeBar = ThemeBar(
        color = top.color ?: color,
        fill = top.fill ?: fill,
        borderColor = top.borderColor ?: borderColor,
        borderDp = top.borderDp ?: borderDp,
        glowColor = top.glowColor ?: glowColor,
        glowDp = top.glowDp ?: glowDp,
        blurDp = top.blurDp ?: blurDp,
        textColor = top.textColor ?: textColor,
        heightScale = top.heightScale ?: heightScale,
    )
}
