package app.jalmetra.steamcontroller

/**
 * Activation conditions for a binding.
 */
sealed class Activator {
    /** Regular — fires when condition is true; releases when false. */
    object Regular : Activator()

    /** Long-press — output fires only after the source has been held for ≥ [holdMs]. */
    data class LongPress(val holdMs: Long = 500) : Activator()

    /** Double-press — two presses of the source within [windowMs]. */
    data class DoublePress(val windowMs: Long = 300) : Activator()

    /** Turbo — repeat output at [intervalMs] (auto-fire). */
    data class Turbo(val intervalMs: Long = 80) : Activator()

    /** On-release — fires once when the source goes from active to inactive. */
    object OnRelease : Activator()
}
