package app.jalmetra.ui.screen.library.components

/**
 * Where a carousel card sits: its centre's distance from the viewport's centre (negative left of
 * it), the viewport's width, and whether the list is scrolled to its very start.
 */
data class CarouselTiltInput(
    val distanceFromCenterPx: Float,
    val viewportSpanPx: Float,
    val isFirstItemAtStart: Boolean,
)

/**
 * The value at [steps] from the centre, linear between [atCenter] (0 steps), [atOne], [atTwo] and
 * [atThreeOrMore] (3 steps and beyond).
 */
internal fun interpolateByDistance(steps: Float, atCenter: Float, atOne: Float, atTwo: Float, atThreeOrMore: Float): Float {
    val stops = floatArrayOf(atCenter, atOne, atTwo, atThreeOrMore)
    if (steps >= 3f) return atThreeOrMore
    val i = steps.coerceAtLeast(0f).toInt()
    return stops[i] + (stops[i + 1] - stops[i]) * (steps - i)
}
