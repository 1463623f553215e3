package app.jalmetra.powercontrol.metrics

/**
 * Holder for the last reported per-frame GPU time.
 *
 * A singleton with a `@Volatile` field: written by a producer and read
 * by the metrics sampler. Writes may be stale or implausible, so
 * [current] only returns positive, finite values.
 */
object GpuFrameTime {
    /**
     * The last-reported GPU frame time in milliseconds, or null when
     * nothing has been reported yet.
     *
     * `@Volatile` because writer and reader may run on different
     * threads.
     */
    @Volatile
    var lastFrameMs: Float? = null

    /**
     * Returns [lastFrameMs] if it's positive and finite, otherwise null.
     */
    fun current(): Float? {
        // The field is read once into a local, so the checks and the return see the same value
        // even if a writer stores in between.
        val v = lastFrameMs ?: return null
        if (v <= 0f || !v.isFinite()) return null
        return v
    }

    /**
     * Resets to null so a stale value from a prior run doesn't
     * pre-seed the next one.
     */
    fun reset() {
        lastFrameMs = null
    }
}
