package app.jalmetra.powercontrol.metrics

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Estimates Mali GPU utilization (0–100 %) from a raw usage sample. The reported
 * utilization is used when it is finite; otherwise the active clock is scaled against
 * the highest plausible clock seen so far (never below [CLOCK_FLOOR_MHZ]).
 */
class MaliUtilEstimator {

    var peakActiveMhz = 0f
        private set

    /** Call when a session ends, so the next game re-learns its own GPU high-water. */
    fun reset() {
        peakActiveMhz = 0f
    }

    /**
     * @param raw raw[0] is the utilization in percent, raw[2] the active GPU clock in Hz
     *            and raw[3], when present, the sample interval in seconds.
     * @return 0–100, or null when the sample is too short, the interval is outside the
     *         plausible window, or the clock is not a finite non-negative value.
     */
    fun update(raw: FloatArray): Int? {
        if (raw.size < 3) return null
        // A finite interval outside the expected window means the sample does not cover
        // one normal period; discard it instead of miscalibrating.
        val interval = raw.getOrNull(3)
        // A missing or non-finite interval is accepted; only a finite out-of-window value discards
        // the sample.
        if (interval != null && interval.isFinite() && interval !in MIN_INTERVAL_SEC..MAX_INTERVAL_SEC) return null
        // raw[2] is in Hz, so 850_000_000 becomes 850 MHz.
        val gpuTime = raw[2] / 1_000_000f
        if (!gpuTime.isFinite() || gpuTime < 0f) return null
        // The peak is learned before the utilization check, so it keeps tracking while reported
        // utilization is used.
        if (gpuTime <= MAX_PLAUSIBLE_MHZ) peakActiveMhz = max(peakActiveMhz, gpuTime)
        val utilization = raw[0]
        if (utilization.isFinite()) return utilization.coerceIn(0f, 100f).roundToInt()

        // No usable utilization: fall back to the clock relative to the learned peak.
        val normalWork = max(peakActiveMhz, CLOCK_FLOOR_MHZ)
        // Example: a learned peak of 400 MHz gives a reference of 500, so 250 MHz reads as 50.
        return (gpuTime * 100f / normalWork).coerceIn(0f, 100f).roundToInt()
    }

    companion object {
        // Active clocks above this are treated as implausible and never become the peak.
        const val MAX_PLAUSIBLE_MHZ = 3000f

        // Samples whose interval falls outside this window are discarded.
        const val MIN_INTERVAL_SEC = 0.2f
        const val MAX_INTERVAL_SEC = 2.5f

        // Lower bound for the reference clock used by the clock-based fallback.
        const val CLOCK_FLOOR_MHZ = 500f
    }
}
