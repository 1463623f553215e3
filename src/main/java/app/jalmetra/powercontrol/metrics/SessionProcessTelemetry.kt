/*
 * Samples CPU, thread and memory use of this app's other processes over a session and reduces the
 * samples to per-session aggregates. Callers drive it with tick(), which runs periodic /proc scans
 * and memory sampling, samples threads when the bucket value changes, and makes the hot-thread
 * pick. properties() flushes one last thread sample and turns the lists into p95 values and
 * most-frequent thread names. All mutable state is guarded by lock, while hotPick and the latest*
 * fields are volatile for readers outside it. Every CPU percentage is a delta against a previous
 * reading, so a value appears only after two readings of the same process or thread.
 */
package app.jalmetra.powercontrol.metrics

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Debug
import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import app.jalmetra.utils.HotThreadFilter
import app.jalmetra.utils.ProcStatFields
import app.jalmetra.utils.ProcStatParser
import java.io.File
import java.util.Locale

/**
 * Per-session process, thread and memory telemetry. Only processes running under this app's uid
 * (android.os.Process.myUid()) are scanned. Each tick may trigger a /proc scan every
 * [SCAN_EVERY_TICKS] ticks; bounded aggregates are reported through [properties].
 */
object SessionProcessTelemetry {
    private const val SCAN_EVERY_TICKS = 20
    private const val MB = 1024L * 1024L
    /**
     * Time a newly chosen game pid must have been seen before the automatic first hot-thread pick
     * runs.
     */
    private const val FIRST_PICK_DELAY_MS = 60_000L

    class HotPick(val pid: Int, val tid: Int, val name: String)

    private val selfPid = android.os.Process.myPid()
    private val uid = android.os.Process.myUid()
    /**
     * Falls back to 100 and is clamped to at least 1, so CPU percent conversions never divide by
     * zero.
     */
    private val clkTck = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }
        .getOrDefault(100L)
        .coerceAtLeast(1L)
    /**
     * Same fallback and clamping as clkTck; used only to turn statm page counts into megabytes.
     */
    private val pageSize = runCatching { Os.sysconf(OsConstants._SC_PAGESIZE) }
        .getOrDefault(4096L)
        .coerceAtLeast(1L)

    private val lock = Any()
    private var ticks = 0L
    private var appContext: Context? = null
    private var packageName: String? = null
    private var activityManager: ActivityManager? = null
    private val memoryInfo = ActivityManager.MemoryInfo()
    /**
     * -1 means no bucket seen yet, so the first bucket change only records the bucket and does not
     * sample threads.
     */
    private var lastBucket = -1

    // Process scan state. Names are resolved from /proc/<pid>/cmdline and cached by raw comm.
    private var prevProcTicks = HashMap<Int, Long>()
    /**
     * 0 means no earlier scan, which makes scan() compute an elapsed time of zero and record only
     * baselines.
     */
    private var prevProcMs = 0L
    private val procNames = HashMap<Int, Pair<String, String>>() // pid -> (rawComm, resolvedName)
    /**
     * -1 means no process chosen; each pid has its own thread baseline and wall-clock time below.
     */
    private var gamePid = -1
    private var legacyPid = -1

    // Thread-level samplers use independent baselines and elapsed-realtime wall clocks.
    private var threadBaseline = HashMap<Int, ThreadTicks>()
    /**
     * A value of 0 means no baseline exists, and both the sampler and the pick return early.
     */
    private var threadBaselineMs = 0L
    private var legacyBaseline = HashMap<Int, ThreadTicks>()
    private var legacyBaselineMs = 0L
    private val legacyHotThreads = ArrayList<ThreadHot>()

    // Aggregates reported by properties().
    private val wineserverPct = ArrayList<Int>()
    private val gameRssMb = ArrayList<Int>()
    private val appPssMb = ArrayList<Int>()
    /**
     * -1 means memory info has not been read yet, so properties() leaves out avail_ram_min_mb.
     */
    private var availMinMb = -1L
    private var lowMemoryEvents = 0
    /**
     * Kept so that a low-memory state lasting several samples counts as a single event.
     */
    private var lastLowMemory = false

    private class ThreadTicks(val name: String, val total: Long)

    private class ThreadHot(val name: String, val pct: Int)

    // Hot threads of the game process as chosen by HotThreadFilter.
    private val hotThreads = ArrayList<ThreadHot>()
    private var gamePidSeenMs = 0L
    private var firstPickDone = false
    /**
     * Set from any thread without the lock and cleared only when a pick actually runs.
     */
    @Volatile private var pickRequested = false
    /**
     * Set only by pickHotThread and cleared when the game pid changes or its thread directory can
     * no longer be read.
     */
    @Volatile var hotPick: HotPick? = null
        private set
    @Volatile var latestWineserverPct: Int? = null
        private set
    @Volatile var latestGamePct: Int? = null
        private set
    @Volatile var latestAvailMb: Long? = null
        private set
    @Volatile var latestLowMemory = false
        private set

    /**
     * Counts both rising edges of the lowMemory flag and running-low or critical trim callbacks.
     */
    val lowMemoryEventCount: Int
        get() = synchronized(lock) { lowMemoryEvents }

    /**
     * The request stays pending until a pick runs with a thread baseline more than one second old.
     */
    fun requestHotPick() {
        pickRequested = true
    }

    /**
     * Calls stop() first so the trim callbacks are never registered twice, then replaces all
     * session state. A failed registration is ignored, and stop() will still try to unregister.
     */
    fun start(context: Context) {
        stop()
        synchronized(lock) {
            ticks = 0L
            lastBucket = -1
            prevProcTicks = HashMap()
            prevProcMs = 0L
            procNames.clear()
            gamePid = -1
            threadBaseline = HashMap()
            threadBaselineMs = 0L
            legacyPid = -1
            legacyBaseline = HashMap()
            legacyBaselineMs = 0L
            legacyHotThreads.clear()
            wineserverPct.clear()
            gameRssMb.clear()
            appPssMb.clear()
            hotThreads.clear()
            availMinMb = -1L
            lastLowMemory = false
            lowMemoryEvents = 0
            gamePidSeenMs = 0L
            firstPickDone = false
            pickRequested = false
            hotPick = null
            latestWineserverPct = null
            latestGamePct = null
            latestAvailMb = null
            latestLowMemory = false
            appContext = context.applicationContext
            packageName = context.packageName
            activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        }
        try {
            context.applicationContext.registerComponentCallbacks(trimCallbacks)
        } catch (_: Throwable) {
        }
    }

    fun stop() {
        // Takes appContext out under the lock so unregistering happens once, and returns early
        // when not started.
        val context = synchronized(lock) {
            val current = appContext
            appContext = null
            current
        } ?: return
        try {
            context.unregisterComponentCallbacks(trimCallbacks)
        } catch (_: Throwable) {
        }
    }

    fun tick(bucket: Int) {
        synchronized(lock) {
            // ticks is tested before it is incremented, so the first tick scans, followed by ticks
            // 20, 40 and so on. Each step has its own try so one failure does not skip the other
            // steps or the counter.
            if (ticks % SCAN_EVERY_TICKS == 0L) {
                try {
                    scan()
                } catch (_: Throwable) {
                }
                try {
                    sampleMemory()
                } catch (_: Throwable) {
                }
            }
            ticks++

            if (bucket != lastBucket) {
                if (lastBucket >= 0) {
                    try {
                        sampleThreads()
                    } catch (_: Throwable) {
                    }
                }
                lastBucket = bucket
            }

            if (gamePid >= 0 && (pickRequested || (!firstPickDone &&
                    SystemClock.elapsedRealtime() - gamePidSeenMs >= FIRST_PICK_DELAY_MS))
            ) {
                try {
                    // Uses the baseline from the last thread sample; pickHotThread returns without
                    // consuming the request if that baseline is one second old or less.
                    pickHotThread(readThreadTicks(gamePid), SystemClock.elapsedRealtime())
                } catch (_: Throwable) {
                }
            }
        }
    }

    fun properties(): Map<String, Any> = synchronized(lock) {
        try {
            // Flushes the interval since the last bucket change into the thread samples before
            // aggregating.
            sampleThreads()
        } catch (_: Throwable) {
        }

        // Keys with no samples are left out; low_memory_events is always present.
        val props = mutableMapOf<String, Any>()
        hottest(legacyHotThreads)?.let { props["hot_thread_name"] = it }
        p95(legacyHotThreads.map { it.pct })?.let { props["hot_thread_pct_p95"] = it }
        hottest(hotThreads)?.let { props["hot_thread_pick_name"] = it }
        p95(hotThreads.map { it.pct })?.let { props["hot_thread_pick_pct_p95"] = it }
        p95(wineserverPct)?.let { props["wineserver_pct_p95"] = it }
        p95(gameRssMb)?.let { props["game_rss_p95_mb"] = it }
        p95(appPssMb)?.let { props["app_pss_p95_mb"] = it }
        if (availMinMb >= 0L) props["avail_ram_min_mb"] = availMinMb
        props["low_memory_events"] = lowMemoryEvents
        props
    }

    // Samples are grouped by thread name; the most frequent name wins, ties broken by peak percentage.
    private fun hottest(list: List<ThreadHot>): String? {
        // If names A and B each have three samples with peaks 40 and 55, B wins on the peak
        // comparison.
        return list.groupBy { it.name }
            .maxWithOrNull(compareBy({ it.value.size }, { sample -> sample.value.maxOf { it.pct } }))
            ?.key
    }

    private fun p95(values: List<Int>): Int? {
        if (values.isEmpty()) return null
        val sorted = values.sorted()
        // For 10 values the rank is ceil(9.5) - 1 = 9, the largest; for 30 values it is ceil(28.5)
        // - 1 = 28, the second largest.
        val rank = kotlin.math.ceil(sorted.size * 0.95).toInt() - 1
        return sorted[rank.coerceIn(0, sorted.size - 1)]
    }

    private fun sampleMemory() {
        // Debug.getPss reports kilobytes; a zero reading is skipped instead of being recorded as 0
        // MB.
        val pssKb = Debug.getPss()
        if (pssKb > 0L) appPssMb += (pssKb / 1024L).toInt()

        val manager = activityManager ?: return
        manager.getMemoryInfo(memoryInfo)
        // availMem is in bytes, so dividing by MB gives whole megabytes rounded down.
        val availableMb = memoryInfo.availMem / MB
        if (availMinMb < 0L || availableMb < availMinMb) availMinMb = availableMb
        if (memoryInfo.lowMemory && !lastLowMemory) lowMemoryEvents++
        lastLowMemory = memoryInfo.lowMemory

        latestAvailMb = availableMb
        latestLowMemory = memoryInfo.lowMemory
    }

    private fun scan() {
        val processDirectories = File("/proc").listFiles { file ->
            file.name.isNotEmpty() && file.name[0].isDigit()
        } ?: return
        val nowMs = SystemClock.elapsedRealtime()
        // On the first scan elapsedSec is 0, so every process only gets a tick baseline.
        val elapsedSec = if (prevProcMs > 0L) (nowMs - prevProcMs) / 1000.0 else 0.0
        val currentTicks = HashMap<Int, Long>()
        var wineserverPercent: Int? = null

        var gameCandidatePid = -1
        var gameCandidatePct = 0
        var legacyCandidatePid = -1
        var legacyCandidatePct = 0
        for (directory in processDirectories) {
            val pid = directory.name.toIntOrNull() ?: continue
            if (pid == selfPid) continue
            val status = try {
                // The owner of the /proc/<pid> directory is compared with this app's uid below.
                Os.stat(directory.path)
            } catch (_: Exception) {
                continue
            }
            if (status.st_uid != uid) continue

            val fields = try {
                ProcStatParser.parse(File(directory, "stat").readText()) ?: continue
            } catch (_: Exception) {
                continue
            }
            val cpuTicks = fields.utime + fields.stime
            currentTicks[pid] = cpuTicks

            val cached = procNames[pid]
            // The name is resolved again whenever comm changes for the same pid, because the
            // cmdline may have changed with it.
            val resolvedName = if (cached == null || cached.first != fields.comm) {
                processName(directory, fields.comm).also { procNames[pid] = fields.comm to it }
            } else {
                cached.second
            }
            // A process first seen in this scan has no previous ticks and gets a percentage only
            // from the next scan.
            val previousTicks = prevProcTicks[pid] ?: continue
            if (elapsedSec <= 0.0) continue
            val usagePercent = ProcStatParser.cpuPercent(cpuTicks - previousTicks, elapsedSec, clkTck)
            val normalizedName = resolvedName.lowercase(Locale.US)
            // The legacy candidate is checked before the package-name skip, so the app's own named
            // processes can win it. Both choices use strict greater-than from 0, so the first
            // process seen wins a tie and a process at 0% is never chosen.
            if (normalizedName != "wineserver" &&
                normalizedName !in ProcStatParser.excludedProcessNames &&
                usagePercent > legacyCandidatePct) {
                legacyCandidatePct = usagePercent
                legacyCandidatePid = pid
            }
            if (packageName?.let { resolvedName.startsWith(it) } == true) continue
            when {
                normalizedName == "wineserver" ->
                    wineserverPercent = (wineserverPercent ?: 0) + usagePercent
                normalizedName !in ProcStatParser.excludedProcessNames &&
                    usagePercent > gameCandidatePct -> {
                    gameCandidatePct = usagePercent
                    gameCandidatePid = pid
                }
            }
        }

        // Baselines are replaced by this scan's readings, and cached names of pids that are gone
        // are dropped.
        prevProcTicks = currentTicks
        prevProcMs = nowMs
        procNames.keys.retainAll(currentTicks.keys)

        wineserverPercent?.let { wineserverPct += it }
        // Set to null when no wineserver process was measured in this scan.
        latestWineserverPct = wineserverPercent

        // The RSS list reported as game_rss_p95_mb is sampled from legacyPid, once per scan while
        // a legacy candidate exists.
        if (legacyCandidatePid >= 0) {
            if (legacyCandidatePid != legacyPid) {
                legacyPid = legacyCandidatePid
                legacyBaseline = readThreadTicks(legacyPid)?.let { HashMap(it) } ?: HashMap()
                legacyBaselineMs = nowMs
            }
            readRssMb(legacyPid)?.let { gameRssMb += it }
        }
        // Without a game candidate, gamePid and latestGamePct keep their earlier values.
        if (gameCandidatePid < 0) return
        latestGamePct = gameCandidatePct

        // A new game pid restarts the thread baseline, the first-pick delay and the current pick.
        if (gameCandidatePid != gamePid) {
            gamePid = gameCandidatePid
            threadBaseline = readThreadTicks(gamePid)?.let { HashMap(it) } ?: HashMap()
            threadBaselineMs = nowMs
            gamePidSeenMs = nowMs
            firstPickDone = false
            hotPick = null
        }
    }

    private fun sampleThreads() {
        sampleLegacyThreads()

        val pid = gamePid
        if (pid >= 0 && threadBaselineMs != 0L) {
            val nowMs = SystemClock.elapsedRealtime()
            val elapsedSec = (nowMs - threadBaselineMs) / 1000.0
            // An unreadable task directory is taken to mean the game process is gone, so its state
            // is cleared.
            val currentTicks = readThreadTicks(pid) ?: run {
                gamePid = -1
                threadBaseline = HashMap()
                threadBaselineMs = 0L
                hotPick = null
                return
            }
            if (pickRequested || (!firstPickDone && nowMs - gamePidSeenMs >= FIRST_PICK_DELAY_MS)) {
                pickHotThread(currentTicks, nowMs)
            }
            // The sample is recorded only if more than a second has passed, but the baseline is
            // still replaced below, so a shorter interval's deltas are discarded.
            if (elapsedSec > 1.0) {
                HotThreadFilter.pick(candidates(pid, currentTicks), pid)?.let {
                    hotThreads += ThreadHot(it.name, ProcStatParser.cpuPercent(it.totalTicks, elapsedSec, clkTck))
                }
            }
            threadBaseline = HashMap(currentTicks)
            threadBaselineMs = nowMs
            return
        }
    }

    private fun sampleLegacyThreads() {
        val pid = legacyPid
        if (pid < 0 || legacyBaselineMs == 0L) return
        val nowMs = SystemClock.elapsedRealtime()
        val elapsedSec = (nowMs - legacyBaselineMs) / 1000.0
        val currentTicks = readThreadTicks(pid) ?: run {
            legacyPid = -1
            legacyBaseline = HashMap()
            legacyBaselineMs = 0L
            return
        }
        if (elapsedSec > 1.0) {
            // Only threads present in both readings are compared, and the single busiest one
            // becomes the sample.
            val hottest = currentTicks
                .mapNotNull { (tid, value) ->
                    legacyBaseline[tid]?.let { previous ->
                        value.name to ProcStatParser.cpuPercent(value.total - previous.total, elapsedSec, clkTck)
                    }
                }
                .maxByOrNull { it.second }
            hottest?.let { legacyHotThreads += ThreadHot(it.first, it.second) }
        }
        legacyBaseline = HashMap(currentTicks)
        legacyBaselineMs = nowMs
    }

    private fun pickHotThread(currentTicks: Map<Int, ThreadTicks>?, nowMs: Long) {
        val elapsedSec = (nowMs - threadBaselineMs) / 1000.0
        // Returns before clearing pickRequested, so a pending request survives until enough
        // baseline time exists.
        if (currentTicks == null || threadBaselineMs == 0L || elapsedSec <= 1.0) return
        pickRequested = false
        firstPickDone = true
        // If the filter returns nothing, the previous hotPick stays, yet the request and first
        // pick count as done.
        HotThreadFilter.pick(candidates(gamePid, currentTicks), gamePid)?.let {
            hotPick = HotPick(gamePid, it.tid, it.name)
        }
    }

    private fun candidates(pid: Int, currentTicks: Map<Int, ThreadTicks>): List<HotThreadFilter.Candidate> {
        val currentCandidates = mutableListOf<HotThreadFilter.Candidate>()
        currentTicks.forEach { (tid, value) ->
            threadBaseline[tid]?.let { previous ->
                currentCandidates += HotThreadFilter.Candidate(pid, tid, value.name, value.total - previous.total)
            }
        }
        return currentCandidates
    }

    private fun readThreadTicks(pid: Int): Map<Int, ThreadTicks>? {
        // Returns null when the task directory cannot be listed; threads whose stat cannot be read
        // or parsed are left out.
        return File("/proc/$pid/task").listFiles()?.let { directories ->
            directories.mapNotNull { directory ->
                val tid = directory.name.toIntOrNull() ?: return@mapNotNull null
                try {
                    ProcStatParser.parse(File(directory, "stat").readText())
                        ?.let { tid to ThreadTicks(it.comm, it.utime + it.stime) }
                } catch (_: Exception) {
                    null
                }
            }.toMap(HashMap())
        }
    }

    // Resolves the process name from /proc/<pid>/cmdline, falling back to comm.
    private fun processName(directory: File, fallback: String) =
        ProcStatParser.processName(runCatching { File(directory, "cmdline").readText() }.getOrDefault(""), fallback)

    private fun readRssMb(pid: Int): Int? = try {
        // The second statm field is resident pages, so with 4096-byte pages 25600 pages give 100
        // MB.
        File("/proc/$pid/statm").readText().trim().split(' ').getOrNull(1)?.toLongOrNull()
            ?.let { (pageSize * it / MB).toInt() }
    } catch (_: Exception) { null }

    private val trimCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // Trim levels other than running-low and running-critical are ignored.
            if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            ) {
                synchronized(lock) { lowMemoryEvents += 1 }
            }
        }

        override fun onConfigurationChanged(newConfig: Configuration) {}

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() {}
    }
}
