package app.jalmetra.theme

/**
 * The `typography` field of a `theme.json`: how the stock UI's text should be scaled
 * and treated. `null` on any field means "leave it at the default".
 */
data class ThemeTypography(
    /** Multiplier on the text scale. */
    val scale: Float? = null,
    /** Extra multiplier for page titles, relative to [scale]. */
    val titleScale: Float? = null,
    /** Extra multiplier for footer labels/glyphs, relative to [scale]. */
    val footerScale: Float? = null,
    /** Default weight for headings, 100..900. */
    val headingWeight: Int? = null,
    /** Weight applied to the *selected* option. */
    val selectedWeight: Int? = null,
    /** Letter spacing, in em. */
    val letterSpacingEm: Float? = null,
    val headingUppercase: Boolean? = null,
    val tabUppercase: Boolean? = null,
    val footerUppercase: Boolean? = null,
    val allUppercase: Boolean? = null,
) {
    /**
     * True only when every field is null, since data-class equality compares all fields with the
     * default instance.
     */
    val isEmpty: Boolean get() = this == ThemeTypography()

    /** Values set in [top] win over this one's. */
    fun overlay(top: ThemeTypography) = ThemeTypography(
        scale = top.scale ?: scale,
        titleScale = top.titleScale ?: titleScale,
        footerScale = top.footerScale ?: footerScale,
        headingWeight = top.headingWeight ?: headingWeight,
        selectedWeight = top.selectedWeight ?: selectedWeight,
        letterSpacingEm = top.letterSpacingEm ?: letterSpacingEm,
        headingUppercase = top.headingUppercase ?: headingUppercase,
        tabUppercase = top.tabUppercase ?: tabUppercase,
        footerUppercase = top.footerUppercase ?: footerUppercase,
        allUppercase = top.allUppercase ?: allUppercase,
    )

    companion object {
        /** Bounds for theme-supplied scale and letter spacing. */
        const val MIN_SCALE: Float = 0.8f
        const val MAX_SCALE: Float = 1.3f
        const val MAX_LETTER_SPACING_EM: Float = 0.3f

        /** Round a weight to the nearest hundred, within 100..900. */
        fun weight(w: Int): Int = ((w + 50) / 100 * 100).coerceIn(100, 900)
    }
}
