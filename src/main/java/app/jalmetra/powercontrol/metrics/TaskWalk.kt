package app.jalmetra.powercontrol.metrics

import app.jalmetra.utils.HotThreadFilter
import app.jalmetra.utils.ProcStatFields
import app.jalmetra.utils.ProcStatParser
import java.io.File
import java.io.FileInputStream
import kotlin.ranges.coerceAtLeast

/**
 * One single-pass walk of `/proc/<pid>/task` that returns both the tracked thread's stat
 * line and, per CPU cluster, the CPU share of the busiest thread not excluded by
 * [HotThreadFilter].
 *
 * Reads go through one fixed 1 KiB buffer with direct byte compares; a thread name is only
 * decoded into a String once that thread could become a cluster's busiest.
 *
 * Not thread-safe: all walks share the same buffer and scratch state.
 */
internal class TaskWalk(clusterCores: List<List<Int>>, private val clkTck: Long) {
    class Pass(val tracked: ProcStatFields?, val clusterBusiestPct: IntArray?)

    private val clusterCount = clusterCores.size
    // core → cluster index; -1 for cores that belong to no cluster.
    private val clusterOfCore = IntArray((clusterCores.flatten().maxOrNull() ?: -1) + 1) { -1 }.apply {
        clusterCores.forEachIndexed { cluster, cores -> for (c in cores) if (c >= 0) set(c, cluster) }
    }
    private val buf = ByteArray(STAT_BYTES)
    private var prevTicks = HashMap<Int, Long>()
    private var nextTicks = HashMap<Int, Long>()
    private var prevMs = 0L
    private var pid = -1

    // Busiest tick delta per cluster in the current walk, -1 when none was seen.
    private val best = LongArray(clusterCount)

    // Outputs of fieldsAfter() for the thread currently being parsed.
    private var statTicks = 0L
    private var statCpu = -1

    fun reset() {
        pid = -1
        prevMs = 0L
        prevTicks.clear()
    }

    /** Walk the task directory; returns null after [reset]ting when it is unreadable. */
    fun pass(taskDir: File, gamePid: Int, trackedTid: Int, nowMs: Long): Pass? {
        val tids = taskDir.list()
        if (tids == null) {
            // Clearing here means the next readable walk only sets baselines instead of diffing
            // against old ticks.
            reset()
            return null
        }
        // A different process has different counters; drop stale ticks so the first look
        // at it does not compute a delta from cumulative ticks that have nothing to do
        // with this process.
        if (gamePid != pid) {
            reset()
            pid = gamePid
        }
        // Example: walks 1500 ms apart give 1.5 s; the first walk after a reset gives 0.
        val dtSec = if (prevMs > 0L) (nowMs - prevMs) / 1000.0 else 0.0
        best.fill(-1L)
        nextTicks.clear()
        var tracked: ProcStatFields? = null
        val path = taskDir.path
        for (name in tids) {
            val tid = name.toIntOrNull() ?: continue
            val len = read("$path/$name/stat")
            if (len <= 0) continue
            // The tracked thread is parsed from the whole line, even if the comm or field scan
            // below fails.
            if (tid == trackedTid) tracked = ProcStatParser.parse(String(buf, 0, len))
            // comm (field 2) sits between the first '(' and the last ')'; the remaining
            // fields follow, space-separated.
            val open = buf.indexOf('('.code.toByte(), len)
            val close = buf.indexOf(')'.code.toByte(), len, last = true)
            if (open < 0 || close < open || !fieldsAfter(close, len)) continue
            val total = statTicks
            // Recorded before the baseline check so a thread first seen now can produce a delta
            // next walk.
            nextTicks[tid] = total
            val prev = prevTicks[tid] ?: continue
            val cpu = statCpu
            val cluster = if (cpu in clusterOfCore.indices) clusterOfCore[cpu] else -1
            if (cluster < 0) continue
            // A tid reused with lower counters yields 0 instead of a negative delta.
            val delta = (total - prev).coerceAtLeast(0)
            // Skip a thread already beaten on this cluster and only build the identifier once
            // it can actually become the busiest thread.
            if (delta <= best[cluster]) continue
            val identifier = String(buf, open + 1, close - open - 1)
            if (HotThreadFilter.excluded(HotThreadFilter.Candidate(gamePid, tid, identifier, delta), gamePid)) continue
            best[cluster] = delta
        }
        // Swap rather than reallocate.
        val recycled = prevTicks
        // nextTicks only holds threads seen in this walk, so exited threads drop out of the
        // baselines.
        prevTicks = nextTicks
        nextTicks = recycled
        prevMs = nowMs
        // Without elapsed time no percentage can be computed, so only the tracked stat is
        // returned.
        val clusterBusiestPct = if (dtSec <= 0.0) {
            null
        } else {
            // -1 marks a cluster with no eligible thread this walk.
            IntArray(clusterCount) { if (best[it] < 0L) -1 else ProcStatParser.cpuPercent(best[it], dtSec, clkTck) }
        }
        return Pass(tracked, clusterBusiestPct)
    }

    private fun read(path: String): Int {
        return try {
            FileInputStream(path).use { fis ->
                var n = 0
                while (n < buf.size) {
                    val r = fis.read(buf, n, buf.size - n)
                    if (r <= 0) break
                    n += r
                }
                n
            }
        } catch (e: Exception) {
            -1
        }
    }

    private fun ByteArray.indexOf(b: Byte, n: Int, last: Boolean = false): Int {
        if (last) {
            for (i in n - 1 downTo 0) if (this[i] == b) return i
        } else {
            for (i in 0 until n) if (this[i] == b) return i
        }
        return -1
    }

    /**
     * Accumulates utime/stime and the core the thread last ran on while rolling through the
     * fields after the closing ')'. `digits` tells a real token (possibly starting with 0)
     * from the spaces on either side of it, so `utime=0` is not mistaken for missing. Fields
     * are numbered as in proc(5): the state right after ')' is field 3.
     */
    private fun fieldsAfter(close: Int, n: Int): Boolean {
        // The space right after ')' bumps this to 3, matching the state field.
        var field = 2
        var value = 0L
        var digits = false
        var utime = -1L
        var stime = -1L
        var i = close + 1
        while (i <= n) {
            // A virtual trailing space at index n flushes the last token when the line has no
            // newline.
            val c = if (i < n) buf[i].toInt() else ' '.code
            if (c == ' '.code || c == '\n'.code) {
                if (digits) {
                    when (field) {
                        UTIME -> utime = value
                        STIME -> stime = value
                        PROCESSOR -> {
                            // A line cut off before utime or stime is rejected rather than counted
                            // as zero ticks.
                            if (utime < 0 || stime < 0) return false
                            statTicks = utime + stime
                            statCpu = value.toInt()
                            return true
                        }
                    }
                }
                field++
                value = 0L
                digits = false
            } else if (c in '0'.code..'9'.code) {
                value = value * 10 + (c - '0'.code)
                digits = true
            }
            i++
        }
        return false
    }

    private companion object {
        // One stat line is well under a kilobyte; a longer one is truncated and that
        // thread is skipped for this sample.
        const val STAT_BYTES = 1024

        // Stat field numbers as counted in proc(5).
        const val UTIME = 14
        const val STIME = 15
        const val PROCESSOR = 39
    }
}
