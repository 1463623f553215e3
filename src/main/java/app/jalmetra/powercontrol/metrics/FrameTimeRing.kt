package app.jalmetra.powercontrol.metrics

import kotlin.math.ceil

/** Nearest-rank percentile over the first [size] sorted values, in ms. */
private fun percentileMs(sortedDeltas: LongArray, size: Int, percentile: Double): Float {
    if (size <= 0) return 0f
    // For example, with size 10 and percentile 0.50 the index is ceil(5.0) - 1 = 4, the fifth
    // smallest value.
    val index = ceil(size * percentile).toInt() - 1
    return sortedDeltas[index.coerceIn(0, size - 1)] / 1e6f
}

/**
 * FPS, p50/p95/max frame time and a count of frames slower than [slowFrameThresholdNs] over one sampling
 * window of the first [count] timestamps.
 *
 * [deltaScratch] is provided by the caller and must hold the window's deltas, so no buffer is allocated per
 * call.
 */
fun computeFrameWindowStats(
    timestampsNs: LongArray,
    count: Int,
    slowFrameThresholdNs: Long,
    deltaScratch: LongArray,
    sampleStride: Int = 1
): FrameWindowStats {
    // Each sample is compared to the one `sampleStride` positions before it. Mirrors countSlowIntervals.
    val lag = sampleStride.coerceAtLeast(1)
    if (count < lag + 1) return FrameWindowStats.EMPTY

    var deltaCount = 0
    var slowFrames = 0
    // Pairs do not overlap; with lag 2 they are (0,2), (2,4) and so on. deltaScratch needs room
    // for (count - 1) / lag deltas.
    for (i in lag until count step lag) {
        val dt = timestampsNs[i] - timestampsNs[i - lag]
        // Duplicate or out-of-order timestamps are dropped rather than counted as frames.
        if (dt > 0L) {
            deltaScratch[deltaCount] = dt
            deltaCount++
            if (slowFrameThresholdNs > 0 && dt > slowFrameThresholdNs) slowFrames++
        }
    }
    if (deltaCount == 0) return FrameWindowStats.EMPTY

    val windowNs = timestampsNs[(count - 1) / lag * lag] - timestampsNs[0]
    // For example, 60 deltas over 1,000,000,000 ns gives 60 fps.
    val fps = if (windowNs > 0) (deltaCount * 1_000_000_000.0 / windowNs).toFloat() else 0f

    // This sorts the caller's scratch buffer in place, but only its first deltaCount slots.
    java.util.Arrays.sort(deltaScratch, 0, deltaCount)
    return FrameWindowStats(
        fps = fps,
        p50Ms = percentileMs(deltaScratch, deltaCount, 0.50),
        p95Ms = percentileMs(deltaScratch, deltaCount, 0.95),
        maxMs = deltaScratch[deltaCount - 1] / 1e6f,
        slowFrameCount = slowFrames,
        totalFrameCount = deltaCount
    )
}

/**
 * Whether repeated frames are counted: only in a gamescope session that samples every present
 * ([sampleStride] of at most 1).
 */
fun repeatCountingActive(gamescopeSession: Boolean, sampleStride: Int): Boolean =
    gamescopeSession && sampleStride <= 1

/**
 * The gap in ns a present interval must exceed to count as a repeat: the expected interval (the refresh
 * period times the refresh/cap divisor) plus half a refresh period. Returns 0 when [refreshHz] is unknown.
 */
fun repeatThresholdNs(capFps: Int, refreshHz: Int): Long {
    if (refreshHz <= 0) return 0
    val presentPeriodNs = 1_000_000_000.0 / refreshHz
    // A cap above the refresh rate divides to 0, which is coerced to 1. For 120 Hz with a cap of
    // 60 the divisor is 2, giving 2.5 × 8,333,333.3 = 20,833,333 ns.
    val presentDivisor = if (capFps > 0) (refreshHz / capFps).coerceAtLeast(1) else 1
    return (presentDivisor * presentPeriodNs + 0.5 * presentPeriodNs).toLong()
}

/**
 * Counts gaps above [thresholdNs] in the first [count] timestamps, comparing each sample to the one
 * [sampleStride] positions before it (see [computeFrameWindowStats]). Returns 0 when [thresholdNs] is not
 * positive.
 */
fun countSlowIntervals(timestampsNs: LongArray, count: Int, thresholdNs: Long, sampleStride: Int = 1): Int {
    val lag = sampleStride.coerceAtLeast(1)
    if (thresholdNs <= 0) return 0
    var slow = 0
    var i = lag
    while (i < count) {
        // Unlike computeFrameWindowStats, zero or negative gaps are not filtered here; they just
        // never exceed the threshold.
        if (timestampsNs[i] - timestampsNs[i - lag] > thresholdNs) slow++
        i += lag
    }
    return slow
}

/** The ring of frame timestamps a session fills; one sampling window fits in it. */
object FrameTimeRing {
    /** Timestamps held: about four seconds at 240 fps. */
    private const val CAPACITY = 1024

    fun capacity(): Int = CAPACITY
}
