package app.jalmetra.steamcontroller

/** How a stick or trackpad's travel maps to output: the curves the binding editor offers. */
enum class ResponseCurve {
    LINEAR,
    AGGRESSIVE,
    RELAXED,
    WIDE,
    EXTRA_WIDE,
}
