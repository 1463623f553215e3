package app.jalmetra.utils

/**
 * Plain class, so equality is by identity. When packed by SessionSampleBuffer, whole-number fields
 * clamp to ±32767, headroom keeps two decimals, and cluster entries with non-positive MHz or
 * negative percent come back as -1.
 */
class SessionSample(
    val t: Int,
    val fps: Float,
    val frames: Int = 0,
    val stutterFrames: Int = 0,
    val refreshMultipleFrames: Int = 0,
    val gpuBusy: Int? = null,
    val gpuMhz: Int? = null,
    val gpuMaxMhz: Int? = null,
    val cpuTotal: Int? = null,
    val coreMax: Int? = null,
    // Per-cluster CPU frequency summary. null when not sampled.
    val clusterCurMhz: IntArray? = null,
    val clusterMaxMhz: IntArray? = null,
    // Per-cluster busiest-core % over the tick; -1 = no data, null when not sampled.
    val clusterBusiestPct: IntArray? = null,
    // Thermal status, headroom and chip temperatures; null where unavailable.
    val thermalStatus: Int? = null,
    val thermalHeadroom: Float? = null,
    val cpuTempC: Int? = null,
    val skinTempC: Int? = null,
    // Hot thread snapshot: busiest thread as a % of one core, its user / system
    // tick split, its scheduler state, the core it ran on, and its voluntary vs
    // involuntary context switches per second. wineserverPct is the wineserver
    // thread's own %.
    val hotPct: Int? = null,
    val hotUserTicks: Int? = null,
    val hotSysTicks: Int? = null,
    val hotState: Char? = null,
    val hotCore: Int? = null,
    val hotVolPerSec: Int? = null,
    val hotInvolPerSec: Int? = null,
    val wineserverPct: Int? = null,
    // Available memory (MB) at tick time.
    val availMb: Int? = null,
    val lowMemory: Boolean = false,
    val trimEvent: Boolean = false,
    val capActive: Boolean = false
)
