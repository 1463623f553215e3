/*
 * Parses vmstat-style "key value" lines into a major-fault count and a summed reclaim-scan count,
 * returning null unless both kinds of key appear.
 */
package app.jalmetra.powercontrol.metrics

import kotlin.sequences.Sequence

object VmStat {
    const val PATH = "/proc/vmstat"

    class Reading(val majorFaults: Long, val reclaimScanned: Long)

    fun parse(lines: Sequence<String>): Reading? {
        /**
         * -1 marks pgmajfault as not yet seen, and sawScan does the same for scan keys, because
         * their sum can legitimately be 0.
         */
        var majorFaults = -1L
        var reclaimScanned = 0L
        var sawScan = false

        lines.forEach { line ->
            val space = line.indexOf(' ')
            // Skips lines with no space or a leading space, so the key is never empty.
            if (space <= 0) return@forEach

            val key = line.substring(0, space)
            val value = line.substring(space + 1).trim().toLongOrNull() ?: return@forEach
            if (key == "pgmajfault") {
                majorFaults = value
            } else if (
                key != "pgscan_direct_throttle" &&
                (key.startsWith("pgscan_kswapd") || key.startsWith("pgscan_direct"))
            ) {
                // pgscan_direct_throttle is excluded despite its prefix; for example,
                // pgscan_kswapd 10 and pgscan_direct 5 sum to 15.
                sawScan = true
                reclaimScanned += value
            }
        }

        if (majorFaults < 0L || !sawScan) return null
        return Reading(majorFaults, reclaimScanned)
    }
}
