package app.jalmetra.steamcontroller

/**
 * Position and size of the virtual-controller overlay: a uniform [scale] and
 * the center ([cx], [cy]) as fractions.
 */
data class ScOverlayLayout(
    val scale: Float = 0.7f,
    val cx: Float = 0.5f,
    val cy: Float = 0.5f,
) {
    /** Clamps the scale to [0.3, 2] and the center to [0.05, 0.95]. */
    fun clamped(): ScOverlayLayout = ScOverlayLayout(
        scale = scale.coerceIn(0.3f, 2.0f),
        cx = cx.coerceIn(0.05f, 0.95f),
        cy = cy.coerceIn(0.05f, 0.95f),
    )
}
