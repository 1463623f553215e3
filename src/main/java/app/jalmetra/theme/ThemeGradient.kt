package app.jalmetra.theme

/**
 * Gradient config some assets may choose to use
 */
data class ThemeGradient(val angleDeg: Float, val colors: List<Int>, val stops: List<Float> = emptyList(), val radial: ThemeRadial? = null)
