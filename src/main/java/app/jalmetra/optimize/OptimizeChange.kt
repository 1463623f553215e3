package app.jalmetra.optimize

/**
 * What kind of change a rung makes.
 */
enum class OptimizeChange {
    /** Container settings keys, engine files or registry levers. */
    SETTINGS,

    /** CPU pinning (`cpuList*` keys) or a power cap. */
    CORES,

    /** Other container keys or drirc. */
    COMPONENTS,

    /** A frame-rate cap rung. */
    FPS_HOLD;

    companion object {
        // `screenSize` also classifies as a settings change.
        private val SETTINGS_KEYS = OptimizeApplier.EXTRA_KEYS + "screenSize"

        /** `null` when the rung changes nothing classifiable. */
        fun of(rung: Rung): OptimizeChange? {
            // Checked first, so a cap rung is FPS_HOLD whatever other levers it holds.
            if (rung.isFpsCap) return FPS_HOLD
            // The `extras.` prefix is stripped, so `extras.X` and `X` classify the same.
            val containerKeys = rung.levers.filterIsInstance<Lever.ContainerSet>()
                .flatMap { it.set }
                .map { it.first.removePrefix("extras.") }
            // Branch order is precedence: a rung setting both a settings key and a `cpuList` key
            // is SETTINGS, not CORES.
            return when {
                rung.levers.any { it is Lever.EngineFile || it is Lever.Registry } -> SETTINGS
                containerKeys.any { it in SETTINGS_KEYS } -> SETTINGS
                containerKeys.any { it.startsWith("cpuList") } -> CORES
                rung.levers.any { it is Lever.PowerCap } -> CORES
                containerKeys.isNotEmpty() || rung.levers.any { it is Lever.Drirc } -> COMPONENTS
                else -> null
            }
        }
    }
}
