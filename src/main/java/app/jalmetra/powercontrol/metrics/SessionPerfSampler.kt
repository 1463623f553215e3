package app.jalmetra.powercontrol.metrics

import android.os.SystemClock
import android.system.Os
import android.system.OsConstants
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.utils.PerfGpuClock
import app.jalmetra.utils.ProcStatFields
import app.jalmetra.utils.ProcStatParser
import app.jalmetra.utils.SessionSample
import app.jalmetra.utils.SessionSampleBuffer
import app.jalmetra.utils.SessionSeries
import app.jalmetra.utils.SessionVerdict
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Samples frame pacing, clocks, thermal, memory and hot-thread telemetry per tick into a
 * [SessionSampleBuffer] and turns it into the session summary properties on export.
 */
object SessionPerfSampler {
    /**
     * Series of the last export; published by [properties] under [lock], read by [seriesFor] without it.
     */
    @Volatile
    private var lastSeries: SessionSeries? = null
    /** State-cache target armed for the next [start]. */
    @Volatile
    private var nextCache: CacheTarget? = null
    /** null while no session is being sampled. */
    private var buffer: SessionSampleBuffer? = null
    private var lastFrameNs = 0L
    /** Elapsed-ms of the first rendered frame; 0 = no frames yet. */
    private var firstFrameMs = 0L
    private var lastRefreshHz = 0f
    /** -1 = no baseline yet for the tracked thread. */
    private var prevUtime = -1L
    private var prevStime = -1L
    private var prevCtxt: LongArray? = null
    private var prevHotMs = 0L
    private var lowHotSinceMs = 0L
    /** Consecutive ticks with no frames and GPU busy at most [STILL_GPU_MAX_PCT]%, not counted while the game is suspended. */
    private var stillSec = 0
    private var cacheTarget: CacheTarget? = null
    private var cacheFile: File? = null
    private var cacheHeader: DxvkStateCache.Header? = null
    private var cacheBaseBytes = 0L
    private var cacheHighBytes = 0L
    private var cacheListedMs = 0L
    private val cacheGrowth = WindowCounter()
    /** vmstat baseline; set on the first successful read. vmRead flips at the first delta. Reading stops after 3 consecutive failures. */
    private var vmPrev: VmStat.Reading? = null
    private var vmRead = false
    private var vmFailures = 0
    private val majorFaults = WindowCounter()
    private val reclaimed = WindowCounter()
    private var gpuCurPath: String? = null
    private var gpuMaxPath: String? = null
    private var gpuTopMhz: Int? = null
    private var maxAvailableCpuKhz: Long? = null
    private var lastLowMemoryEvents = 0
    /** Scratch buffer reused every tick for the new frame intervals. */
    private val deltaScratch = LongArray(FrameTimeRing.capacity())
    private var taskWalk: TaskWalk? = null
    private var cacheScanner: DxvkStateCache.Incremental? = null
    /** At most one state-cache scan is queued at a time. */
    private val cacheScanQueued = AtomicBoolean(false)
    private val cacheScanExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "dxvk-cache-scan").apply { isDaemon = true }
        }
    }

    /** Kernel clock ticks per second, for /proc stat times. */
    private val clkTck = runCatching { Os.sysconf(OsConstants._SC_CLK_TCK) }
        .getOrDefault(100L).coerceAtLeast(1L)

    /**
     * Arms the DXVK state-cache lookup for the next [start]: [dir] is the cache directory, and the base
     * name of [executablePath] without ".exe" names the expected cache file.
     */
    fun armStateCache(dir: String?, executablePath: String?) {
        // A blank directory arms nothing. "C:\Games\Foo.EXE" gives "Foo"; a bare ".exe" gives a
        // null base, leaving only the directory listing.
        nextCache = dir?.takeIf { it.isNotBlank() }?.let {
            CacheTarget(
                File(it),
                executablePath
                    ?.substringAfterLast('/')?.substringAfterLast('\\')
                    ?.replace(Regex("\\.exe$", RegexOption.IGNORE_CASE), "")?.takeIf { n -> n.isNotEmpty() },
            )
        }
    }

    fun start() {
        synchronized(lock) {
            buffer = SessionSampleBuffer(PowerTelemetry.clusterMaxKhz.size)
            lastSeries = null
            firstFrameMs = 0L
            lastFrameNs = 0L
            histogramMs.fill(0L)
            gpuCurPath = runCatching { PerfGpuClock.discoverCurPath() }.getOrNull()
            gpuMaxPath = runCatching { PerfGpuClock.maxPath(gpuCurPath) }.getOrNull()
            gpuTopMhz = runCatching { PerfGpuClock.topMhz(gpuCurPath) }.getOrNull()
                ?: runCatching { PowerManager.availableGpuFrequencies.maxOrNull()?.let { (it / 1000).toInt() } }.getOrNull()
            maxAvailableCpuKhz = runCatching { PowerManager.availableCpuFrequencies.maxOrNull() }.getOrNull()
            // No cluster map, no task walk.
            val cores = PowerTelemetry.clusterCores
            taskWalk = if (cores.isEmpty()) null else TaskWalk(cores, clkTck)
            walkTick = 0
            lastClusterBusiestPct = null
            resetHot(null)
            lastLowMemoryEvents = 0
            hotNames.clear()
            lastRefreshHz = 0f
            stillSec = 0
            cacheTarget = nextCache
            // Arming is consumed here, so each arming applies to one session only.
            nextCache = null
            cacheFile = null
            cacheHeader = null
            cacheBaseBytes = 0L
            cacheScanner = null
            cacheHighBytes = 0L
            cacheListedMs = 0L
            cacheGrowth.clear()
            vmPrev = null
            vmRead = false
            vmFailures = 0
            majorFaults.clear()
            reclaimed.clear()
        }
    }
    private var walkTick = 0

    /**
     * Samples one tick into the armed buffer; does nothing while no session is armed.
     */
    fun tick(
        frames: LongArray,
        frameCount: Int,
        frameStride: Int,
        fps: Float,
        refreshHz: Float,
        capFps: Int,
        cpu: CpuUsageReading?,
        gpuBusy: Int?,
        cpuTempC: Int?,
        thermalHeadroom: Float?,
        thermalStatus: Int?,
        /** While true, the stopped-frames count is left as it is. */
        gameSuspended: Boolean = false,
    ) {
        synchronized(lock) {
            val buf = buffer ?: return
        // A non-finite or zero refresh rate keeps the last good value for the export.
        if (refreshHz.isFinite() && refreshHz > 0f) lastRefreshHz = refreshHz
        val now = SystemClock.elapsedRealtime()

            val deltas = newFrameDeltas(frames, frameCount, frameStride)
            val hotPick = SessionProcessTelemetry.hotPick
            val taskPass = if (walkDue(hotPick)) walkTasks(hotPick, now) else null
            // The last walk's cluster figures carry over to the ticks between walks.
            if (taskPass != null) lastClusterBusiestPct = taskPass.clusterBusiestPct
            val hot = readHot(hotPick, now, taskPass?.tracked)
            val ts = fps.isFinite() && fps > 0f
            // First rendered frame anchors the session clock.
            if (ts && firstFrameMs == 0L) firstFrameMs = now
            if (firstFrameMs != 0L && !gameSuspended) {
                // Only counted after the first frame. A rendered frame, or GPU busy above
                // STILL_GPU_MAX_PCT, restarts the count, while a null GPU reading does not.
                stillSec = if (!ts && (gpuBusy == null || gpuBusy <= STILL_GPU_MAX_PCT)) stillSec + 1 else 0
            }
            if (firstFrameMs != 0L) {
                val sec = ((now - firstFrameMs) / 1000L).toInt()
                // Groups seconds since the first frame into 300 s windows; 650 s falls in window
                // 2.
                val win = (sec / WINDOW_SEC).toInt()
                readVmStat(win)
                readStateCache(now, win)
            }
            if (ts) {
                val sec = ((now - firstFrameMs) / 1000L).toInt()
                val postSettle = sec >= 120
                val refreshIntervalMs = if (refreshHz > 0f) 1000.0 / refreshHz else 0.0
                val capIntervalMs = if (capFps > 0) 1000.0 / capFps else 0.0
                // Count intervals landing on a multiple of the refresh period; intervals at the cap period are skipped.
                var repeats = 0
                for (i in 0 until deltas) {
                    val msD = deltaScratch[i] / 1e6
                    // Only intervals from 120 s after the first frame enter the histogram.
                    // Anything longer than HIST_CAP_MS lands in the last bucket.
                    if (postSettle) histogramMs[msD.toInt().coerceIn(0, HIST_CAP_MS)]++
                    if (refreshIntervalMs <= 0.0 || (capIntervalMs > 0.0 && abs(msD - capIntervalMs) <= 1.0)) continue
                    // At 60 Hz the period is 16.67 ms. A 33.5 ms interval rounds to n = 2 and lies
                    // 0.17 ms from 33.33, so it counts as a repeat. With a 30 fps cap, that same
                    // interval is skipped above as cap pacing.
                    val n = (msD / refreshIntervalMs).roundToInt()
                    if (n >= 2 && abs(msD - n * refreshIntervalMs) <= 1.0) repeats++
                }
                // A stutter is an interval longer than three times the median frame time.
                val threshMs = SessionVerdict.histogramMedianMs(histogramMs) * 3
                var stutters = 0
                if (postSettle && threshMs > 0) {
                    for (i in 0 until deltas) {
                        // Integer division truncates to whole ms. With a 16 ms median the
                        // threshold is 48, so a 48.9 ms interval is not a stutter.
                        if (deltaScratch[i] / 1_000_000 > threshMs) stutters++
                    }
                }
                val clFreq = PowerTelemetry.getLatestClusterFreqs()
                val trimCur = SessionProcessTelemetry.lowMemoryEventCount
                // The low-memory count is only compared on ticks with frames, so events during
                // frameless ticks show up on the next frame tick.
                val trimEvent = trimCur > lastLowMemoryEvents
                lastLowMemoryEvents = trimCur
                if (postSettle) {
                    hot?.let { h ->
                        tracked?.name?.let { name -> hotNames[name] = (hotNames[name] ?: 0) + 1 }
                    }
                }
                val realCpu = cpu?.takeIf { it.source == CpuUsageSource.PROC_STAT }  // only /proc/stat readings are real usage
                buf.add(SessionSample(
                    sec, fps, deltas, stutters, repeats,
                    gpuBusy = gpuBusy,
                    gpuMhz = PowerTelemetry.getLatestGpuClkMhz() ?: runCatching { PerfGpuClock.readMhz(gpuCurPath) }.getOrNull(),
                    gpuMaxMhz = runCatching { PerfGpuClock.readMhz(gpuMaxPath) }.getOrNull(),
                    cpuTotal = realCpu?.percent, coreMax = realCpu?.coreMaxPercent,
                    clusterCurMhz = IntArray(clFreq.size) { i -> clFreq[i].first?.let { (it / 1000).toInt() } ?: -1 },
                    clusterMaxMhz = IntArray(clFreq.size) { i -> clFreq[i].second?.let { (it / 1000).toInt() } ?: -1 },
                    clusterBusiestPct = lastClusterBusiestPct,
                    thermalStatus = thermalStatus,
                    thermalHeadroom = thermalHeadroom, cpuTempC = cpuTempC,
                    skinTempC = PowerTelemetry.getLatestSkinC(),
                    hotPct = hot?.pct, hotUserTicks = hot?.user, hotSysTicks = hot?.sys,
                    hotState = hot?.state, hotCore = hot?.core, hotVolPerSec = hot?.vol, hotInvolPerSec = hot?.invol,
                    wineserverPct = SessionProcessTelemetry.latestWineserverPct,
                    availMb = SessionProcessTelemetry.latestAvailMb?.toInt(),
                    lowMemory = SessionProcessTelemetry.latestLowMemory,
                    trimEvent = trimEvent,
                    capActive = capActive(),
                ))
            }
        }
    }

    /**
     * The armed session's five-minute windows, by the seconds since its first frame as the verdict's
     * load windows are: each one's mean fps, and its GPU load (`gpu_avg`), clock (`gpu_clk_mhz_avg`)
     * and thermal peak (`thermal_status_max`) where it had them. Read before [properties] disarms.
     */
    fun windowsBy5Min(): Pair<List<Int>, List<Map<String, Int>>> = synchronized(lock) {
        val windows = buffer?.toList().orEmpty().groupBy { it.t / WINDOW_SEC }.toSortedMap().values
        windows.map { w -> w.map { it.fps.toDouble() }.average().roundToInt() } to windows.map { w ->
            buildMap {
                w.mapNotNull { it.gpuBusy }.takeIf { it.isNotEmpty() }?.let { put("gpu_avg", it.average().toInt()) }
                w.mapNotNull { it.gpuMhz?.takeIf { mhz -> mhz > 0 } }.takeIf { it.isNotEmpty() }?.let { put("gpu_clk_mhz_avg", it.average().toInt()) }
                w.mapNotNull { it.thermalStatus }.maxOrNull()?.let { put("thermal_status_max", it) }
            }
        }
    }

    /**
     * Computes the session summary properties and disarms sampling; empty when nothing was sampled.
     */
    fun properties(
        designCapDetected: Boolean,
        fpsBy5Min: List<Int> = emptyList(),
        legacyShare: Map<String, Double>? = null,
    ): Map<String, Any?> {
        synchronized(lock) {
            val buf = buffer ?: return emptyMap()
            // Clearing the buffer first stops later ticks from sampling, and makes a second export
            // return empty.
            buffer = null
            lastSeries = null
            if (buf.size == 0) return emptyMap()
            val cache = stateCacheResult()
            val maxCur = PowerTelemetry.clusterMaxKhz.map { (it / 1000).toInt() }.toIntArray()
            val trimEvents = SessionProcessTelemetry.lowMemoryEventCount
            val toast = SessionVerdict.compute(
                SessionVerdict.Input(
                    buf.toList(), buf.keepEvery, maxCur,
                    PowerTelemetry.clusterCores, gpuTopMhz,
                    hotNames.maxByOrNull { it.value }?.key, trimEvents, designCapDetected,
                    PowerManager.getTargetFps(), SessionVerdict.stutterShare(histogramMs),
                    fpsBy5Min, legacyShare,
                    lastRefreshHz.toDouble(), runCatching { CpuClusterLayout.device() }.getOrNull(),
                    if (vmRead) majorFaults.toList() else null,
                    if (vmRead) reclaimed.toList() else null,
                    cache?.first, cache?.second,
                )
            )
            // Published only after the verdict is computed, so seriesFor never sees a half-built
            // series.
            lastSeries = SessionSeries(buf, toast.gameplaySec, maxCur, gpuTopMhz, trimEvents, designCapDetected, legacyShare, PowerTelemetry.clusterCores, PowerManager.lastPowerCap)
            return toast.properties() + ("frames_stopped_s" to stillSec)
        }
    }

    /**
     * Series of the last export, returned only if it covers [metricsGameplaySec] gameplay seconds.
     */
    internal fun seriesFor(metricsGameplaySec: Int?): SessionSeries? =
        lastSeries?.takeIf { metricsGameplaySec != null && it.gameplaySec == metricsGameplaySec }

    private fun readVmStat(window: Int) {
        // After 3 failed reads in a row, vmstat is not read again until the next start. A success
        // resets the count.
        if (vmFailures >= 3) return
        val reading: VmStat.Reading? = try {
            File("/proc/vmstat").useLines { VmStat.parse(it) }
        } catch (e: Exception) {
            null
        }
        if (reading == null) {
            vmFailures++
            return
        }
        vmFailures = 0
        val prev = vmPrev
        vmPrev = reading
        // The first successful read only sets the baseline. Windows get deltas from the second
        // read onward.
        if (prev == null) return
        vmRead = true
        majorFaults.add(window, reading.majorFaults - prev.majorFaults)
        reclaimed.add(window, reading.reclaimScanned - prev.reclaimScanned)
    }

    private fun readStateCache(nowMs: Long, window: Int) {
        val target = cacheTarget ?: return
        val file = cacheFile
        if (file == null) {
            val found = locateStateCache(target, nowMs) ?: return
            cacheFile = found
            cacheHeader = DxvkStateCache.readHeader(found)
            // The baseline is never below 12 bytes, even for an empty or shorter file.
            cacheBaseBytes = found.length().coerceAtLeast(12L)
            cacheHighBytes = cacheBaseBytes
            cacheGrowth.touch(window)
            // Entries are scanned only when the header reports variable-size entries.
            if (cacheHeader?.variable == true) {
                val scanner = DxvkStateCache.Incremental(found, cacheBaseBytes)
                scanCache(scanner)
                cacheScanner = scanner
            }
            return
        }
        val size = file.length()
        cacheGrowth.touch(window)
        // Growth is counted only above the high-water mark. A file that shrinks and regrows is not
        // counted twice.
        val grew = size > cacheHighBytes
        if (grew) {
            cacheGrowth.add(window, size - cacheHighBytes)
            cacheHighBytes = size
        }
        val scanner = cacheScanner
        if (scanner != null && (grew || !scanner.caughtUp)) scanCache(scanner)
    }

    /** Advances [scanner] off the tick thread for at most [CACHE_SCAN_BUDGET_MS] per run. */
    private fun scanCache(scanner: DxvkStateCache.Incremental) {
        // The flag stays set until the queued run finishes, so a tick that grows the file while a
        // scan is pending queues nothing. The next tick retries only if the file grows again or
        // the scanner is not caught up.
        if (!cacheScanQueued.compareAndSet(false, true)) return
        try {
            cacheScanExecutor.execute {
                try {
                    val deadline = SystemClock.elapsedRealtime() + CACHE_SCAN_BUDGET_MS
                    scanner.advance { SystemClock.elapsedRealtime() > deadline }
                } finally {
                    cacheScanQueued.set(false)
                }
            }
        } catch (e: Exception) {
            // If the executor refuses the task, the flag is cleared so a later tick can queue
            // again.
            cacheScanQueued.set(false)
        }
    }

    /**
     * The exact "<exe>.dxvk-cache" wins; otherwise, within [CACHE_LIST_FOR_MS] of the first frame and at most
     * every [CACHE_LIST_EVERY_MS], the newest cache file modified since the first frame.
     */
    private fun locateStateCache(target: CacheTarget, nowMs: Long): File? {
        target.exeBase?.let { exe ->
            File(target.dir, "$exe.dxvk-cache").takeIf { it.isFile }?.let { return it }
        }
        val sinceFirstFrame = nowMs - firstFrameMs
        // After CACHE_LIST_FOR_MS from the first frame the directory is no longer listed. Before
        // that, a listing runs at most every CACHE_LIST_EVERY_MS. cacheListedMs = 0 means no
        // listing yet.
        if (sinceFirstFrame > CACHE_LIST_FOR_MS || (cacheListedMs != 0L && nowMs - cacheListedMs < CACHE_LIST_EVERY_MS)) {
            return null
        }
        cacheListedMs = nowMs
        // Converts the first-frame instant to wall-clock time so it can be compared with
        // lastModified. Cache files older than the session are ignored.
        val startedWall = System.currentTimeMillis() - sinceFirstFrame
        return target.dir.listFiles { f: File -> f.name.endsWith(".dxvk-cache") }
            ?.filter { it.lastModified() >= startedWall }
            ?.maxByOrNull { it.lastModified() }
    }

    private fun stateCacheResult(): Pair<List<Int>, Boolean?>? {
        if (cacheFile == null) return null
        val header = cacheHeader
        val scan = cacheScanner?.latest
        return DxvkStateCache.compilesByWindow(cacheGrowth.toList(), DxvkStateCache.entryBytes(header, scan)) to scan?.tessellation
    }

    /** Writes the intervals of frames newer than [lastFrameNs] into [deltaScratch] and returns their count. */
    private fun newFrameDeltas(frames: LongArray, frameCount: Int, frameStride: Int): Int {
        // Timestamps are taken every frameStride entries, and only those newer than lastFrameNs
        // count, so frames seen on an earlier tick are skipped. The very first frame of a session
        // only sets the baseline. With lastFrameNs = 100 and frames [90, 110, 130] at stride 1,
        // this writes 10 and 20 and returns 2.
        val stride = frameStride.coerceAtLeast(1)
        var deltas = 0
        var prevNs = lastFrameNs
        var index = 0
        while (index < frameCount) {
            val ts = frames[index]
            index += stride
            if (ts > lastFrameNs) {
                if (prevNs > 0L && ts > prevNs) {
                    deltaScratch[deltas++] = ts - prevNs
                }
                prevNs = ts
            }
        }
        lastFrameNs = prevNs
        return deltas
    }

    private fun walkDue(pick: SessionProcessTelemetry.HotPick?): Boolean {
        if (pick == null) {
            walkTick = 0
            lastClusterBusiestPct = null
            taskWalk?.reset()
            return false
        }
        // Walks on the first tick that has a pick, then every TASK_WALK_EVERY_TICKS ticks. Losing
        // the pick restarts this.
        return walkTick++ % TASK_WALK_EVERY_TICKS == 0
    }

    private fun walkTasks(pick: SessionProcessTelemetry.HotPick?, nowMs: Long): TaskWalk.Pass? {
        val walk = taskWalk ?: return null
        if (pick == null) {
            walk.reset()
            return null
        }
        return walk.pass(File("/proc/${pick.pid}/task"), pick.pid, pick.tid, nowMs)
    }

    /**
     * Usage of the hot thread since the previous reading. A thread staying under [LOW_HOT_PCT]% while the game
     * is above [GAME_BUSY_PCT]% for [LOW_HOT_REPICK_MS] asks for a new pick.
     */
    private fun readHot(pick: SessionProcessTelemetry.HotPick?, nowMs: Long, walked: ProcStatFields?): HotReading? {
        if (pick == null) {
            resetHot(null)
            return null
        }
        // This compares identity, so a fresh pick object resets the baselines even when it names
        // the same thread.
        if (pick !== tracked) resetHot(pick)
        val dir = "/proc/${pick.pid}/task/${pick.tid}"
        // A stat already read by the task walk is reused instead of reading the file again. An
        // unreadable thread asks for a new pick.
        val stat = walked ?: try {
            ProcStatParser.parse(File("$dir/stat").readText())
        } catch (e: Exception) {
            null
        }
        if (stat == null) {
            SessionProcessTelemetry.requestHotPick()
            return null
        }
        val ctxt = try {
            File("$dir/status").useLines { ProcStatParser.parseCtxtSwitches(it) }
        } catch (e: Exception) {
            null
        }
        val dtSec = (nowMs - prevHotMs) / 1000.0
        // The first reading after a reset only stores baselines and returns null.
        val reading = if (prevHotMs > 0L && prevUtime >= 0L && dtSec > 0.0) {
            // Negative counter deltas are clamped to 0 rather than reported.
            val user = (stat.utime - prevUtime).coerceAtLeast(0L)
            val sys = (stat.stime - prevStime).coerceAtLeast(0L)
            val prev = prevCtxt
            HotReading(
                ProcStatParser.cpuPercent(user + sys, dtSec, clkTck),
                user.toInt(), sys.toInt(),
                stat.state, stat.processor,
                if (ctxt != null && prev != null) ((ctxt[0] - prev[0]).coerceAtLeast(0L) / dtSec).roundToInt() else null,
                if (ctxt != null && prev != null) ((ctxt[1] - prev[1]).coerceAtLeast(0L) / dtSec).roundToInt() else null,
            )
        } else {
            null
        }
        prevUtime = stat.utime
        prevStime = stat.stime
        prevCtxt = ctxt
        prevHotMs = nowMs
        if (reading != null && reading.pct < LOW_HOT_PCT &&
            (SessionProcessTelemetry.latestGamePct ?: 0) > GAME_BUSY_PCT
        ) {
            // The low-usage timer starts on the first low tick. A new pick is requested at most
            // once per LOW_HOT_REPICK_MS, and any tick that is not low restarts the timer.
            if (lowHotSinceMs == 0L) {
                lowHotSinceMs = nowMs
                return reading
            }
            if (nowMs - lowHotSinceMs >= LOW_HOT_REPICK_MS) {
                SessionProcessTelemetry.requestHotPick()
                lowHotSinceMs = 0L
            }
            return reading
        }
        lowHotSinceMs = 0L
        return reading
    }

    private fun resetHot(pick: SessionProcessTelemetry.HotPick?) {
        tracked = pick
        prevUtime = -1L
        prevStime = -1L
        prevCtxt = null
        prevHotMs = 0L
        lowHotSinceMs = 0L
    }

    /**
     * True while power control runs for the game and either the profile caps the CPU below the device
     * maximum or tuner caps are present.
     */
    private fun capActive(): Boolean = runCatching {
        if (!PowerManager.isGameStarted || !PowerManager.isDriverSupported || !PowerManager.isProfilePowerControlEnabled) return@runCatching false
        val maxAvailable = maxAvailableCpuKhz
        // A profile maxCpuFreq of 0 means no cap. With a 3,000,000 kHz maximum, 2,400,000 counts
        // as capped.
        val profileCapActive = maxAvailable != null && PowerManager.currentProfile.maxCpuFreq.let { it >= 1L && it < maxAvailable }
        profileCapActive || PowerManager.latestTunerCaps() != null
    }.getOrDefault(false)

    private val histogramMs = LongArray(HIST_CAP_MS + 1)
    private val hotNames = HashMap<String, Int>()
    private var lastClusterBusiestPct: IntArray? = null
    private var tracked: SessionProcessTelemetry.HotPick? = null
    private val lock = Any() // Guards start, tick and export.

    private class HotReading(
        val pct: Int, val user: Int, val sys: Int,
        val state: Char, val core: Int?, val vol: Int?, val invol: Int?,
    )

    /** State-cache directory and the expected executable base name. */
    private class CacheTarget(val dir: File, val exeBase: String?)

    private const val CACHE_LIST_EVERY_MS = 30_000L

    private const val CACHE_LIST_FOR_MS = 600_000L

    private const val CACHE_SCAN_BUDGET_MS = 50L

    private const val GAME_BUSY_PCT = 100

    private const val HIST_CAP_MS = 200

    private const val LOW_HOT_PCT = 50

    private const val LOW_HOT_REPICK_MS = 30_000L

    private const val STILL_GPU_MAX_PCT = 10

    private const val TASK_WALK_EVERY_TICKS = 5

    private const val WINDOW_SEC = 300
}
