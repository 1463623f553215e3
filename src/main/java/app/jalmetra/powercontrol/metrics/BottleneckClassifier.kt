package app.jalmetra.powercontrol.metrics

import kotlin.math.abs

/**
 * Classifies the limiting subsystem from live telemetry, possibly naming a part together
 * with thermal pressure (e.g. CPU + THERMAL).
 *
 * Pure: takes a [BottleneckInput] (a snapshot of the live telemetry) and returns the
 * verdict. A part is called only when its load is near its own ceiling, or when the
 * device is thermally constrained; otherwise the verdict is [Bottleneck.NONE].
 *
 * CAVEAT: the verdict is a proxy derived from busy/frame-time/thermal telemetry to
 * approximate which engine is the limiting one. It is *not* a ground-truth frame-time
 * breakdown. Treat the CPU/GPU split as an estimate of where pressure concentrates, not
 * as a profiler result.
 */
object BottleneckClassifier {

    // Telemetry-derived busy thresholds.
    private const val CPU_TOTAL_BUSY_PCT = 90f
    private const val CORE_BUSY_PCT = 85f
    private const val GPU_BUSY_PCT = 85f
    private const val HEADROOM_HOT = 0.95f
    // Android thermal status values (PowerManager.THERMAL_STATUS_*), >= SEVERE counts as thermal.
    const val THERMAL_STATUS_MODERATE = 2
    const val THERMAL_STATUS_SEVERE = 3

    // Capped-output rule: FPS is pinned near the output ceiling while neither part is working
    // hard, so frame time is neither CPU- nor GPU-bound at the limit.
    private const val CAP_TOLERANCE_FPS = 1f
    /**
     * At a cap, a load of 70% or more on either part rules out CAPPED, e.g. GPU 72% at 60 fps.
     */
    private const val CAPPED_LOAD_MAX = 70f

    /**
     * Verdicts are checked in priority: CAPPED, then GPU, then CPU, then thermal alone; a capped
     * sample never carries a thermal note.
     */
    fun classify(input: BottleneckInput): Bottleneck {
        // Ignore non-positive or non-finite frame times and negative or non-finite GPU frame times.
        val frameMs = input.frameMs
        // When false, the GPU frame-time signal is off and a sample with a valid GPU frame time
        // can't be CAPPED.
        val frameKnown = frameMs > 0f && frameMs.isFinite()
        val gpuFrameMs = input.gpuFrameMs?.takeIf { it.isFinite() && it >= 0f }

        // CAPPED first: a limiter saturating at the output ceiling isn't throttled.
        if (isCapped(input, frameKnown, gpuFrameMs)) return Bottleneck.CAPPED

        // The GPU's own frame time, when known, is a direct "GPU is the limit" signal that
        // does not depend on the busy-% reading.
        val gpuClockBound = gpuFrameMs != null && frameKnown && gpuFrameMs >= frameMs * GPU_FRAME_SHARE
        // No GPU verdict unless the GPU is genuinely the limiter.
        val gpuBound = gpuClockBound || (input.gpuPct ?: 0f) >= GPU_BUSY_PCT
        // Prefer the hottest core's load; fall back to the whole-CPU total when per-core
        // data is missing.
        val cpuBound = if (input.coreMaxPct != null) {
            // Once per-core data exists the total is ignored: core max 80% with total 95% is not
            // CPU-bound.
            input.coreMaxPct >= CORE_BUSY_PCT
        } else {
            (input.cpuTotalPct ?: 0f) >= CPU_TOTAL_BUSY_PCT
        }
        // Either signal alone suffices: headroom at or above 0.95, or status 3 or higher.
        val thermalBound = (input.headroom != null && input.headroom >= HEADROOM_HOT) ||
            (input.thermalStatus != null && input.thermalStatus >= THERMAL_STATUS_SEVERE)

        // Resolve to one leading engine, then fold in the thermal note. When both engines look
        // busy and the GPU call rests only on busy-%, the GPU wins unless the CPU load is higher.
        val gpuPct = input.gpuPct ?: 0f
        // An unknown CPU load counts as 0 here.
        val coreOrTotal = input.coreMaxPct ?: input.cpuTotalPct
        // Ties go to the GPU: busy 90% vs core 90% is GPU; 88% vs 95% is CPU.
        val gpuWins = gpuBound && (!cpuBound || gpuClockBound || gpuPct >= (coreOrTotal ?: 0f))
        return when {
            gpuWins && thermalBound -> Bottleneck.GPU_THERMAL
            gpuWins -> Bottleneck.GPU
            cpuBound && thermalBound -> Bottleneck.CPU_THERMAL
            cpuBound -> Bottleneck.CPU
            // Thermal pressure alone is only reported when neither engine is bound.
            thermalBound -> Bottleneck.THERMAL
            else -> Bottleneck.NONE
        }
    }

    // Common refresh caps. Only consulted when no live fps cap/vsync is known.
    private val DESIGN_CAPS = listOf(30f, 60f)

    // A frame is GPU-bound when the GPU's own frame time is a big chunk of it.
    private const val GPU_FRAME_SHARE = 0.8f
    // Capped only when the GPU's frame time is well short of that.
    private const val CAPPED_GPU_FRAME_SHARE = 0.7f

    /**
     * Whether [input] is a frame-cap-limited sample: the FPS reads within
     * [CAP_TOLERANCE_FPS] of a known cap, neither part's load explains the frame, and the GPU
     * did not run for [CAPPED_GPU_FRAME_SHARE] or more of the frame time.
     *
     * Caps are the live fps cap and vsync rate when known; with neither, it falls back to
     * [DESIGN_CAPS].
     */
    private fun isCapped(
        input: BottleneckInput,
        frameKnown: Boolean,
        gpuFrameMs: Float?,
    ): Boolean {
        if (input.fps <= 0f || !input.fps.isFinite()) return false
        val caps = buildList<Float> {
            if (input.fpsCap > 0) add(input.fpsCap.toFloat())
            if (input.vsyncHz > 0f && input.vsyncHz.isFinite()) add(input.vsyncHz)
            if (isEmpty()) addAll(DESIGN_CAPS)
        }
        // Example: fps 59.2 against a 60 cap is within tolerance; 58.8 is not.
        if (caps.none { abs(input.fps - it) <= CAP_TOLERANCE_FPS }) return false
        // No part working hard enough to be the limiter — that is what makes it a cap.
        val cpuLoad = input.coreMaxPct ?: input.cpuTotalPct ?: 0f
        // Falls back from hottest core to total to 0, the same order classify uses.
        if (cpuLoad >= CAPPED_LOAD_MAX) return false
        if ((input.gpuPct ?: 0f) >= CAPPED_LOAD_MAX) return false
        // With a GPU frame time, the frame time must be known and the GPU must not take a big
        // share of it.
        return gpuFrameMs == null || (frameKnown && !(gpuFrameMs >= input.frameMs * CAPPED_GPU_FRAME_SHARE))
    }
}
