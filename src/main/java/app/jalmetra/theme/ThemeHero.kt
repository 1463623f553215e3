package app.jalmetra.theme

/**
 * Hero-artwork overrides. Each field replaces the default when set; null = leave default.
 */
data class ThemeHero(
    val opacity: Float? = null,
    val blurDp: Float? = null,
    val saturation: Float? = null,
    val overlay: Float? = null,
    val fadeBottom: Float? = null,
) {
    /**
     * True only when all five fields are null, so overlaying this hero onto any other changes
     * nothing.
     */
    val isEmpty: Boolean get() = this == ThemeHero()

    /** This hero's values, with [top]'s set fields taking precedence. */
    fun overlay(top: ThemeHero) = ThemeHero(
        opacity = top.opacity ?: opacity,
        blurDp = top.blurDp ?: blurDp,
        saturation = top.saturation ?: saturation,
        overlay = top.overlay ?: overlay,
        fadeBottom = top.fadeBottom ?: fadeBottom,
    )

    companion object {
        /** Max overlay multiplier. */
        const val MAX_OVERLAY = 1.5f
    }
}
