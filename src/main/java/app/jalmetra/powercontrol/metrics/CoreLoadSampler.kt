package app.jalmetra.powercontrol.metrics

import java.io.File

/**
 * Per-core CPU busy % from `/proc/stat` deltas. Fail-soft: if `/proc/stat`
 * can't be read/parsed, [sample] returns null.
 */
class CoreLoadSampler {

    // Per-core ("cpu0", "cpu1", …) totals and idle from the previous poll, so
    // each poll can compute a delta.
    private var lastTotal = LongArray(0)
    private var lastIdle = LongArray(0)

    fun reset() {
        lastTotal = LongArray(0)
        lastIdle = LongArray(0)
    }

    /**
     * Take a fresh `/proc/stat` sample and return this poll's **hottest** core's
     * busy % (0..100) since the last poll (0 for an idle poll). Returns null on the
     * first sample (no delta yet) or if `/proc/stat` is unreadable/unparseable.
     */
    fun sample(): Int? {
        val coreLines = try {
            // The aggregate "cpu" line comes first and is dropped; reading stops at the first line
            // not starting with "cpu".
            File("/proc/stat").useLines { lines ->
                lines.takeWhile { it.startsWith("cpu") }.drop(1).toList()
            }
        } catch (_: Exception) {
            return null
        }
        return sample(coreLines)
    }

    internal fun sample(coreLines: List<String>): Int? {
        // Parse this sample's per-core totals/idle, indexed by core id rather than
        // line position, so non-contiguous ids (offline cores) land in their own slot.
        val parsed = coreLines.mapNotNull { line ->
            val f = line.trim().split(WHITESPACE)
            // Lines without a numeric core id, or with fewer than four numeric fields, are
            // skipped, not treated as zero.
            val id = f.firstOrNull()?.removePrefix("cpu")?.toIntOrNull() ?: return@mapNotNull null
            val v = f.drop(1).mapNotNull { it.toLongOrNull() }
            if (v.size < 4) return@mapNotNull null
            Triple(id, v.sum(), v[3] + v.getOrElse(4) { 0L }) // index 3 = idle, 4 = iowait
        }
        // An unparseable sample leaves the previous baseline in place.
        if (parsed.isEmpty()) return null
        val n = parsed.maxOf { it.first } + 1
        // -1 marks core ids missing from this sample, such as offline cores.
        val total = LongArray(n) { -1L }
        val idle = LongArray(n) { -1L }
        for ((id, tot, idl) in parsed) { total[id] = tot; idle[id] = idl }

        val prevTotal = lastTotal
        val prevIdle = lastIdle
        // The baseline is replaced before scoring, so the next poll measures against this sample
        // even when nothing is scored now.
        lastTotal = total
        lastIdle = idle

        var hottest: Int? = null
        for (i in 0 until minOf(n, prevTotal.size)) {
            // Only score a core that exists in both this and the previous sample.
            if (total[i] < 0L || prevTotal[i] < 0L) continue
            val dt = total[i] - prevTotal[i]
            if (dt <= 0L) continue // no elapsed time to measure against
            // Clamped so an idle delta larger than dt, or a negative one, cannot push busy outside
            // 0..dt. For example, dt=200 with idle delta 50 gives busy 150, which is 75%.
            val busy = (dt - (idle[i] - prevIdle[i])).coerceIn(0L, dt)
            val pct = (100L * busy / dt).toInt()
            if (hottest == null || pct > hottest) hottest = pct
        }
        return hottest
    }

    private companion object {
        val WHITESPACE = Regex("\\s+")
    }
}
