package app.jalmetra.powercontrol.metrics

/**
 * One frame's worth of live telemetry for [BottleneckClassifier], as a snapshot so the
 * thresholds are independent of where the numbers come from.
 *
 * [gpuFrameMs] is the GPU's own per-frame time when available, null elsewhere.
 * [coreMaxPct] is the hottest core's busy%, null when per-core data is unavailable.
 */
data class BottleneckInput(
    val fps: Float,
    val frameMs: Float,
    val fpsCap: Int,
    val vsyncHz: Float,
    val cpuTotalPct: Float?,
    val coreMaxPct: Float?,
    val gpuPct: Float?,
    val gpuFrameMs: Float?,
    val headroom: Float?,
    val thermalStatus: Int?,
)
