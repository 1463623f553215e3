package app.jalmetra.powercontrol.metrics

/**
 * Which subsystem is (or was) the limiting factor for the measured frame time.
 *
 * A bottleneck is normally a single part, but a part and thermal pressure can be the
 * limit at once. A verdict can therefore be a *combined* one, e.g. "CPU+THERMAL" /
 * "GPU+HOT". [parts] carries the ordered list of contributors; `label()`/`shortLabel()`
 * join them with "+". A single-part bottleneck's verdict is just that part, so
 * [CPU]/[GPU]/[THERMAL]/[CAPPED]/[NONE] keep their one-word identities.
 */
enum class Bottleneck(
    val parts: List<BottleneckPart>,
) {
    /**
     * Single-part verdicts wrap one part, so label(), shortLabel() and key() return that part's
     * own strings, e.g. CAPPED gives "FPS CAP", "CAP", "capped". Combined verdicts list the part
     * before THERMAL, which fixes the join order.
     */
    CPU(listOf(BottleneckPart.CPU)),
    GPU(listOf(BottleneckPart.GPU)),
    THERMAL(listOf(BottleneckPart.THERMAL)),
    CAPPED(listOf(BottleneckPart.CAPPED)),
    NONE(listOf(BottleneckPart.NONE)),

    /** CPU and thermal are both limiting. */
    CPU_THERMAL(listOf(BottleneckPart.CPU, BottleneckPart.THERMAL)),

    /** GPU and thermal are both limiting. */
    GPU_THERMAL(listOf(BottleneckPart.GPU, BottleneckPart.THERMAL));

    /** Human label, e.g. "CPU+THERMAL". */
    fun label(): String = parts.joinToString("+") { it.label }

    /** Short label, e.g. "CPU+HOT". */
    fun shortLabel(): String = parts.joinToString("+") { it.shortLabel }

    /** Stable key, e.g. "cpu+thermal". */
    fun key(): String = parts.joinToString("+") { it.key }
}
