package app.jalmetra.theme

/**
 * Radial-gradient geometry for a `radial-gradient(...)` paint token (CSS-style).
 */
data class ThemeRadial(
    /** True for `circle`, false for `ellipse`. */
    val circle: Boolean = false,
    /** Gradient centre fractions (0.5/0.5 = centre). */
    val centerX: Float = 0.5f,
    val centerY: Float = 0.5f,
    /** Centre offsets in dp. */
    val offsetXDp: Float = 0f,
    val offsetYDp: Float = 0f,
    /**
     * CSS extent keyword: closest-side | closest-corner | farthest-side | farthest-corner.
     * Defaults to farthest-corner.
     */
    val extent: String = FARTHEST_CORNER,
    /** Explicit radii in dp; null when unset. */
    val radiusXDp: Float? = null,
    val radiusYDp: Float? = null,
) {
    companion object {
        /**
         * These strings use the CSS keyword spelling, so they compare directly with raw token
         * text.
         */
        const val CLOSEST_SIDE = "closest-side"
        const val CLOSEST_CORNER = "closest-corner"
        const val FARTHEST_SIDE = "farthest-side"
        const val FARTHEST_CORNER = "farthest-corner"

        /**
         * Holds exactly the four extents, so a parsed keyword can be checked by membership. The
         * default FARTHEST_CORNER is included.
         */
        val EXTENTS = setOf(CLOSEST_SIDE, CLOSEST_CORNER, FARTHEST_SIDE, FARTHEST_CORNER)
    }
}
