/*
 * Computes CPU busy percentage from the cumulative tick counters in /proc/stat by subtracting the
 * counters saved on the previous call, so the first call after construction or reset() gives no
 * stat-based reading. Per-core lines are compared the same way to find the busiest core and each
 * core's busy ticks. When /proc/stat can't be read or yields no positive delta, the result comes
 * from summed current versus maximum cpufreq values across cores, or null.
 */
package app.jalmetra.powercontrol.metrics

import java.io.File

class CpuUsageSampler {
    /**
     * Aggregate counters from the last successful parse; null means there is no baseline yet.
     */
    private var lastTotal: Long? = null
    private var lastIdle: Long? = null
    /**
     * Previous per-core counters indexed by core number, with -1 for cores absent from that read;
     * empty means no baseline.
     */
    private var lastCoreTotal = LongArray(0)
    private var lastCoreIdle = LongArray(0)

    fun reset() {
        lastTotal = null
        lastIdle = null
        lastCoreTotal = LongArray(0)
        lastCoreIdle = LongArray(0)
    }

    /** Returns CPU busy percentage (0-100) compared to the previous sample */
    fun sample(): CpuUsageReading? {
        val statLines = readCpuLines()
        val cpuLine = statLines?.firstOrNull()?.trim()?.split("\\s+".toRegex())
        if (cpuLine != null && cpuLine.size >= 5 && cpuLine.firstOrNull() == "cpu") {
            val values = cpuLine.drop(1).mapNotNull(String::toLongOrNull)
            if (values.size >= 4) {
                // Iowait, the fifth field when present, is added to idle, so time spent waiting on
                // IO counts as not busy.
                val idle = values.getOrNull(3) ?: 0L
                val iowait = values.getOrNull(4) ?: 0L
                val total = values.sum()
                val idleAll = idle + iowait
                val previousTotal = lastTotal
                val previousIdle = lastIdle
                // Stored before the delta check, so a first or zero-delta sample still primes the
                // next call.
                lastTotal = total
                lastIdle = idleAll
                if (previousTotal != null && previousIdle != null) {
                    val totalDelta = total - previousTotal
                    val idleDelta = idleAll - previousIdle
                    if (totalDelta > 0) {
                        // Example: totals 1000 to 1200 and idle 600 to 650 give busyDelta 150,
                        // then 150*100/200 = 75.
                        val busyDelta = (totalDelta - idleDelta).coerceAtLeast(0)
                        val percent = ((busyDelta * 100L) / totalDelta).toInt().coerceIn(0, 100)
                        // Core baselines advance only here, so a per-core delta may span several
                        // calls.
                        val coreSample = sampleCores(statLines.orEmpty().drop(1))
                        return CpuUsageReading(
                            percent = percent,
                            source = CpuUsageSource.PROC_STAT,
                            coreMaxPercent = coreSample?.first,
                            coreBusyTicks = coreSample?.second,
                        )
                    }
                }
            }
        }

        // Reached on an unreadable stat file, a first sample or a non-positive total delta.
        val freqPercent = readFromFrequency()
        return freqPercent?.let { CpuUsageReading(it, CpuUsageSource.CPU_FREQUENCY) }
    }

    private fun readCpuLines(): List<String>? {
        return try {
            // Stops at the first line not starting with "cpu"; any read exception yields null.
            File("/proc/stat").useLines { lines ->
                lines.takeWhile { it.startsWith("cpu") }.toList()
            }
        } catch (_: Exception) {
            null
        }
    }

    /** Parses per-core "cpuN" lines; returns the peakiest core's usage and the busy tick deltas */
    private fun sampleCores(coreLines: List<String>): Pair<Int?, LongArray>? {
        val cores = coreLines.mapNotNull { line ->
            val tokens = line.trim().split("\\s+".toRegex())
            // The aggregate "cpu" line and suffixes that aren't integers are skipped.
            val index = tokens.firstOrNull()?.removePrefix("cpu")?.toIntOrNull() ?: return@mapNotNull null
            val values = tokens.drop(1).mapNotNull(String::toLongOrNull)
            if (values.size < 4) return@mapNotNull null
            Triple(index, values.sum(), (values[3] + (values.getOrNull(4) ?: 0L)))
        }
        if (cores.isEmpty()) return null

        // Sized by the highest core index, so gaps hold -1 and are skipped below.
        val size = (cores.maxOf { it.first }) + 1
        val curTotal = LongArray(size) { -1L }
        val curIdle = LongArray(size) { -1L }
        for ((i, total, idle) in cores) {
            curTotal[i] = total
            curIdle[i] = idle
        }

        val prevTotal = lastCoreTotal
        val prevIdle = lastCoreIdle
        lastCoreTotal = curTotal
        lastCoreIdle = curIdle
        if (prevTotal.isEmpty()) return null

        val busyTicks = LongArray(size)
        var maxPercent: Int? = null
        // A core without a previous value keeps zero busy ticks.
        for (i in 0 until minOf(size, prevTotal.size)) {
            if (curTotal[i] < 0 || prevTotal[i] < 0) continue
            val totalDelta = curTotal[i] - prevTotal[i]
            if (totalDelta <= 0) continue
            // Clamping to 0..totalDelta keeps the percent within 0-100.
            val busyDelta = (totalDelta - (curIdle[i] - prevIdle[i])).coerceIn(0, totalDelta)
            busyTicks[i] = busyDelta
            val percent = ((busyDelta * 100L) / totalDelta).toInt()
            if (maxPercent == null || percent > maxPercent) maxPercent = percent
        }
        // maxPercent stays null when no core had a positive delta.
        return maxPercent to busyTicks
    }

    private fun readFromFrequency(): Int? {
        var usedKHz = 0L
        var maxKHz = 0L
        val cpuCount = Runtime.getRuntime().availableProcessors()
        for (i in 0 until cpuCount) {
            val current = SystemMetricsSources.readLongFromLine(
                "/sys/devices/system/cpu/cpu$i/cpufreq/scaling_cur_freq",
            )
            val max = SystemMetricsSources.readLongFromLine(
                "/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq",
            )
            // Cores with missing files or zero max are left out of both sums.
            if (current != null && max != null && max > 0L) {
                usedKHz += current.coerceIn(0L, max)
                maxKHz += max
            }
        }
        if (maxKHz <= 0L) return null
        // Example: cores at 1000000 and 2000000 kHz, each with a 2000000 max, give
        // 3000000*100/4000000 = 75.
        return ((usedKHz * 100L) / maxKHz).toInt().coerceIn(0, 100)
    }
}
