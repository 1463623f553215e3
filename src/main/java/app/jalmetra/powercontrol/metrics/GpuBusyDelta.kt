package app.jalmetra.powercontrol.metrics

/**
 * Tracks GPU busy/total counters and converts them into a utilization
 * percentage.
 *
 * Cumulative counters are handled by taking the *delta* between two
 * reads. Counters that instead report each read on its own are detected
 * when the cumulative assumption keeps failing.
 *
 * State machine:
 * - **Cumulative** (default until we see evidence otherwise). Compute
 *   `Δbusy / Δtotal × 100`. After [PER_READ_DETECTION_STREAK] reads
 *   in a row where busy decreased or Δtotal ≤ 0, flip to the per-read
 *   state for the rest of this object's lifetime.
 * - **Per-read**. Compute `busy / total × 100` directly.
 *
 * [reset] drops history so the next sample starts a fresh window. The
 * per-read flag is intentionally **not** cleared on [reset]: it's a
 * property of the counters, not of a particular session.
 */
internal class GpuBusyDelta {

    /**
     * -1 means no previous sample; stored readings are never negative because update rejects busy
     * < 0 and total <= 0 first.
     */
    private var lastBusy: Long = -1L
    private var lastTotal: Long = -1L

    /**
     * `true` once the counters have been classified as per-read. Public
     * so the caller can observe the state.
     */
    var perReadCounters: Boolean = false
        private set

    /**
     * Consecutive cycles where the cumulative assumption was violated.
     * Reset to 0 every time a valid cumulative cycle is observed.
     */
    private var decreaseStreak: Int = 0

    /**
     * Drops the cumulative history so the next sample doesn't subtract
     * old counters from new ones. Does **not** clear [perReadCounters].
     */
    fun reset() {
        lastBusy = -1L
        lastTotal = -1L
        decreaseStreak = 0
    }

    /**
     * Returns the new utilization (0..100) given the current counter
     * readings, or `null` when there is not yet enough counter history
     * to compute a value (first sample) or the cycle didn't look
     * cumulative.
     *
     * A negative [busy] or a non-positive [total] short-circuits to
     * `null` without touching the history.
     */
    fun update(busy: Long, total: Long): Int? {
        if (busy < 0L || total <= 0L) return null
        val prevBusy = lastBusy
        val prevTotal = lastTotal
        // History is stored before the per-read and first-sample checks, so even a violating cycle
        // becomes the baseline for the next delta.
        lastBusy = busy
        lastTotal = total

        // Per-read counters already classified: ignore the deltas
        // entirely and treat each read as the whole interval.
        if (perReadCounters) {
            return percent(busy, total)
        }

        // First sample of this session — no delta yet.
        if (prevBusy < 0L || prevTotal < 0L) return null

        // Example: previous 1000/5000 and current 1300/5600 give 300/600, which is 50%.
        val dBusy = busy - prevBusy
        val dTotal = total - prevTotal

        // Cumulative-shaped cycle: busy non-decreasing and Δtotal > 0.
        if (dBusy >= 0L && dTotal > 0L) {
            decreaseStreak = 0
            return percent(dBusy, dTotal)
        }

        // Anything else looks per-read, but could also be a transient
        // glitch, so we wait for a streak of [PER_READ_DETECTION_STREAK]
        // before flipping the latch.
        decreaseStreak += 1
        if (decreaseStreak >= PER_READ_DETECTION_STREAK) {
            perReadCounters = true
        }
        // The cycle that flips the latch still returns null; per-read percentages start with the
        // next call.
        return null
    }

    private fun percent(busy: Long, total: Long): Int? {
        if (total <= 0L) return null
        // Integer division truncates, so 2 of 3 gives 66. In per-read mode busy can exceed total,
        // and the result is then clamped to 100.
        val raw = (busy * 100L) / total
        // Clamp to [0, 100].
        return raw.toInt().coerceIn(0, 100)
    }

    private companion object {
        /**
         * Number of consecutive cumulative violations before we flip
         * to per-read mode.
         */
        const val PER_READ_DETECTION_STREAK = 2
    }
}
