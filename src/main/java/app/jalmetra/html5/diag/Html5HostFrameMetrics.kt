/*
 * Collects per-window rendering and device-load statistics for one Window and hands each finished
 * window to onWindow as a JSONObject. start() resets the counters, attaches the frame metrics
 * listener on a private handler thread and starts a sampler that reads CPU cluster and GPU clocks
 * every SAMPLE_MS. The listener and the sampler both close a window once WINDOW_MS has elapsed
 * since its start. Every counter is shared between the caller's thread and the handler thread, so
 * it is only touched under lock. drain() detaches the listener, flushes the open window as partial
 * and quits the thread; stopped is never cleared afterwards.
 */
package app.jalmetra.html5.diag

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.view.FrameMetrics
import android.view.Window
import app.jalmetra.powercontrol.metrics.GpuClock
import app.jalmetra.powercontrol.metrics.SystemMetricsSources
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File
import java.util.Locale

/**
 * Host-side frame telemetry for the HTML5 path: frame timings, app CPU use, CPU cluster clocks,
 * GPU clock and thermal status, reported as one JSON object per window.
 *
 * Window-scoped, never whole-session.
 */
class Html5HostFrameMetrics(
    private val context: Context,
    private val window: Window,
    private val onWindow: (JSONObject) -> Unit,
) {
    // Own looper: frame metrics callbacks and clock sampling run on this thread.
    private val thread = HandlerThread("Html5HostFrames").apply { start() }
    /**
     * This handler is passed to addOnFrameMetricsAvailableListener, so frame callbacks arrive on
     * this thread, alongside the sampler.
     */
    private val handler = Handler(thread.looper)

    // Guards the window state; start and drain run on the caller's thread, sampling and frame
    // callbacks on ours.
    private val lock = Any()

    // Whether the frame metrics listener was added.
    @Volatile private var observing = false

    /**
     * Checked under the lock by the sampler and the listener, so nothing is recorded or emitted
     * after drain.
     */
    private var stopped = false

    private val cores = Runtime.getRuntime().availableProcessors().coerceAtLeast(1)
    /**
     * Policy directories are ordered by their number, so policy10 sorts after policy2. If listing
     * fails, the list is empty and cpuClusters is omitted. If related_cpus cannot be read, the
     * cluster's cpus value is "?".
     */
    private val clusters = runCatching {
        File("/sys/devices/system/cpu/cpufreq").listFiles { f -> f.name.startsWith("policy") }
            .orEmpty()
            .sortedBy { it.name.removePrefix("policy").toIntOrNull() ?: 0 }
            .map { d ->
                val cpus = runCatching { File(d, "related_cpus").readText().trim() }.getOrDefault("?")
                Cluster(d.path, cpus, SystemMetricsSources.readLongFromLine("${d.path}/cpuinfo_max_freq"))
            }
    }.getOrDefault(emptyList())

    private var index = 0
    private var startMs = 0L
    /**
     * Process CPU time in ms at window start; emit subtracts it from the current value.
     */
    private var startCpuMs = 0L
    private var missedDeadline = 0
    /**
     * Sum of the dropped counts passed to the listener.
     */
    private var droppedReported = 0

    private var frames = FloatList()
    private var gpuMs = FloatList()

    private var syncMs = FloatList()
    private var issueMs = FloatList()
    private var swapMs = FloatList()

    private var gpuMhzSum = 0L
    private var gpuMhzN = 0

    fun start() {
        synchronized(lock) { reset() }
        // If adding the listener throws, observing stays false. Windows are still emitted, with
        // "frameMetrics": "unavailable" in place of the frames and windowFps fields.
        observing = runCatching { window.addOnFrameMetricsAvailableListener(listener, handler) }
            .onFailure { Timber.tag(TAG).w(it, "frame metrics listener not added") }
            .isSuccess
        // The first sample runs at once, and each run then reposts itself.
        handler.post(sampler)
    }

    /** Stops collecting and reports the current window as partial if it has data. */
    fun drain() {
        runCatching { window.removeOnFrameMetricsAvailableListener(listener) }
        synchronized(lock) {
            if (stopped) return
            stopped = true
            // A partial window is emitted only if it is at least one second old or holds frames. A
            // drain just after a full window was emitted therefore adds nothing.
            if (SystemClock.elapsedRealtime() - startMs >= MIN_PARTIAL_MS || frames.size > 0) {
                emit(partial = true)
            }
        }
        // Messages that are already due still run, but the sampler sees stopped and returns before
        // reposting.
        thread.quitSafely()
    }

    private val sampler: Runnable = object : Runnable {
        override fun run() {
            synchronized(lock) {
                if (stopped) return
                sampleLocked()
                // Checking here too lets a window close even when no frames arrive.
                if (SystemClock.elapsedRealtime() - startMs >= WINDOW_MS) emit(partial = false)
            }
            handler.postDelayed(this, SAMPLE_MS)
        }
    }

    private val listener = Window.OnFrameMetricsAvailableListener { _: Window, metric: FrameMetrics, dropped: Int ->
        synchronized(lock) {
            if (stopped) return@OnFrameMetricsAvailableListener
            record(metric, dropped)
            if (SystemClock.elapsedRealtime() - startMs >= WINDOW_MS) emit(partial = false)
        }
    }

    private fun sampleLocked() {
        for (c in clusters) {
            // A failed read skips only that value. capMinKhz keeps the lowest cap seen and
            // curMaxKhz the highest clock.
            SystemMetricsSources.readLongFromLine("${c.dir}/scaling_cur_freq")?.let { c.curSumKhz += it; c.n++; if (it > c.curMaxKhz) c.curMaxKhz = it }
            SystemMetricsSources.readLongFromLine("${c.dir}/scaling_max_freq")?.let { if (it < c.capMinKhz) c.capMinKhz = it; c.capN++ }
        }
        // An exception or a null result just skips this GPU sample.
        runCatching { GpuClock.currentMhz() }.getOrNull()?.let { gpuMhzSum += it; gpuMhzN++ }
    }

    private fun record(metric: FrameMetrics, dropped: Int) {
        val totalMs = ns(metric, FrameMetrics.TOTAL_DURATION)
        frames.add(totalMs)
        syncMs.add(ns(metric, FrameMetrics.SYNC_DURATION))
        issueMs.add(ns(metric, FrameMetrics.COMMAND_ISSUE_DURATION))
        swapMs.add(ns(metric, FrameMetrics.SWAP_BUFFERS_DURATION))
        droppedReported += dropped
        // GPU_DURATION and DEADLINE are read only on API 31 and later. Below that, gpuMs stays
        // empty and the GPU fields are left out. Example: an 18.2 ms frame against a 16.7 ms
        // deadline counts as missed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            gpuMs.add(ns(metric, FrameMetrics.GPU_DURATION))
            if (totalMs > ns(metric, FrameMetrics.DEADLINE)) missedDeadline++
        }
    }

    private fun emit(partial: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // The 1 ms floor keeps the rate divisions below finite.
        val wallMs = (now - startMs).coerceAtLeast(1L)
        val cpuMs = Process.getElapsedCpuTime() - startCpuMs
        val w = JSONObject()
        w.put("window", index + 1)
        w.put("partial", partial)
        w.put("lenSec", round1(wallMs / 1000f))
        if (!observing) w.put("frameMetrics", "unavailable")
        else {
            w.put("frames", frames.size)
            // Reported drops count toward the window's frame rate.
            w.put("windowFps", round1((frames.size + droppedReported) * 1000f / wallMs))
        }
        // pct returns null for an empty list, and JSONObject.put with a null value leaves the key
        // out.
        w.put("frameMsP50", frames.pct(0.50f))
        w.put("frameMsP95", frames.pct(0.95f))
        w.put("frameMsP99", frames.pct(0.99f))
        if (gpuMs.size > 0) {
            w.put("gpuMsP50", gpuMs.pct(0.50f))
            w.put("gpuMsP95", gpuMs.pct(0.95f))
            w.put("missedDeadline", missedDeadline)
        }
        w.put("syncMsP95", syncMs.pct(0.95f))
        w.put("commandIssueMsP95", issueMs.pct(0.95f))
        w.put("swapMsP95", swapMs.pct(0.95f))
        w.put("droppedReported", droppedReported)
        // Example: 15000 ms of CPU over 10000 ms is 1.5 cores; on 8 cores that is 18.8 percent.
        w.put("appCpuCores", round1(cpuMs.toFloat() / wallMs))
        w.put("appCpuPctOfDevice", round1(cpuMs * 100f / wallMs / cores))
        w.put("thermalStatus", thermal())

        if (clusters.any { it.n > 0 || it.capN > 0 }) {
            val ca = JSONArray()
            for (c in clusters) {
                if (c.n == 0 && c.capN == 0) continue
                ca.put(JSONObject().apply {
                    put("cpus", c.cpus)
                    // A null hardware maximum leaves hwMaxMhz out. The kHz-to-MHz divisions
                    // truncate.
                    put("hwMaxMhz", c.hwMaxKhz?.div(1000))
                    if (c.n > 0) {
                        put("curAvgMhz", (c.curSumKhz / c.n) / 1000)
                        put("curMaxMhz", c.curMaxKhz / 1000)
                    }
                    // Lowest scaling_max_freq seen in the window.
                    if (c.capN > 0) put("capMinMhz", c.capMinKhz / 1000)
                })
            }
            w.put("cpuClusters", ca)
        }
        if (gpuMhzN > 0) w.put("gpuClockAvgMhz", gpuMhzSum / gpuMhzN)

        // The counters advance and reset before the callback runs, so a throwing callback still
        // leaves the next window started. The callback runs on the emitting thread while the lock
        // is held.
        index++
        reset()
        runCatching { onWindow(w) }.onFailure { Timber.tag(TAG).w(it, "host frame window not recorded") }
    }

    private fun reset() {
        startMs = SystemClock.elapsedRealtime()
        startCpuMs = Process.getElapsedCpuTime()
        frames = FloatList()
        gpuMs = FloatList()
        syncMs = FloatList()
        issueMs = FloatList()
        swapMs = FloatList()
        missedDeadline = 0
        droppedReported = 0
        // Setting capMinKhz to Long.MAX_VALUE lets the first cap read become the minimum.
        for (c in clusters) { c.n = 0; c.curSumKhz = 0; c.curMaxKhz = 0; c.capMinKhz = Long.MAX_VALUE; c.capN = 0 }
        gpuMhzSum = 0
        gpuMhzN = 0
    }

    /**
     * Any failure here yields null, which omits thermalStatus from the window.
     */
    private fun thermal(): Int? = runCatching {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.currentThermalStatus
    }.getOrNull()

    private fun ns(metric: FrameMetrics, id: Int): Float = metric.getMetric(id) / 1_000_000f

    private fun round1(v: Float): Double = String.format(Locale.US, "%.1f", v).toDouble()

    private class FloatList {
        private var data = FloatArray(128)
        var size = 0
            private set

        fun add(v: Float) {
            // Capacity starts at 128 and doubles whenever the list is full.
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = v
        }

        // Nearest-rank percentile, rounded to one decimal.
        fun pct(p: Float): Double? {
            if (size == 0) return null
            val s = data.copyOf(size).also { it.sort() }
            // Example: with 10 values, p 0.95 picks sorted index 9 and p 0.5 picks index 5. minOf
            // keeps p 1.0 in range.
            return String.format(Locale.US, "%.1f", s[minOf(size - 1, (size * p).toInt())]).toDouble()
        }
    }

    /**
     * Per-window accumulators; reset zeroes them while dir, cpus and hwMaxKhz stay fixed.
     */
    private class Cluster(val dir: String, val cpus: String, val hwMaxKhz: Long?) {
        var n = 0
        var curSumKhz = 0L
        var curMaxKhz = 0L
        var capMinKhz = Long.MAX_VALUE
        var capN = 0
    }

    private companion object {
        const val TAG = "Html5HostFrameMetrics"

        const val SAMPLE_MS = 500L
        const val WINDOW_MS = 10_000L
        const val MIN_PARTIAL_MS = 1_000L
    }
}
