package app.jalmetra.steamcontroller

/**
 * One physical-input binding. Captures the chosen [ScOutput] plus
 * activator and timing fields.
 */
data class Binding(
    val output: ScOutput,
    val activator: Activator = Activator.Regular,
    val delayStartMs: Long = 0L,
    val delayEndMs: Long = 0L,
    val toggle: Boolean = false,
)
