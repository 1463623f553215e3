package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.view.Display
import app.jalmetra.powercontrol.PowerManager
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Samples the running game once a second while a session runs: the frames the renderer presented
 * since the previous tick, CPU and GPU load and the thermal state, handed to [SessionPerfSampler];
 * each tick is also one of [SessionProcessTelemetry]'s. The ticks with frames also make the run
 * record's five-minute windows ([fpsBy5Min], [perfBy5Min]), counted from the first frame as the
 * session verdict's are.
 */
object PerformanceMetricsCollector {
    private const val TICK_MS = 1000L

    /** Frames presented since the last tick; one sampling window fits, later ones are dropped. */
    private val frames = LongArray(FrameTimeRing.capacity())
    private var frameCount = 0
    private val deltaScratch = LongArray(FrameTimeRing.capacity())
    private val cpuSampler = CpuUsageSampler()
    private val gpuSampler = GpuUsageSampler()
    private var worker: Thread? = null

    /** Per five-minute window: fps, GPU load and clock summed over its ticks with frames, thermal peak. */
    private class Window(
        var fpsSum: Double = 0.0, var ticks: Int = 0, var gpuSum: Long = 0, var gpuTicks: Int = 0,
        var clockSum: Long = 0, var clockTicks: Int = 0, var thermalMax: Int? = null,
    )
    private val windows = sortedMapOf<Int, Window>()
    private var firstFrameMs = 0L

    @Volatile var isRunning = false
        private set

    @Volatile var latestGpuUsage = GpuUsageReading(0, GpuUsageSampler.SOURCE_NONE)
        private set

    /** The renderer presented a frame at [timestampNs]. */
    fun recordFrame(timestampNs: Long) {
        synchronized(frames) {
            if (isRunning && frameCount < frames.size) frames[frameCount++] = timestampNs
        }
    }

    @Synchronized
    fun start(context: Context) {
        if (isRunning) return
        val appContext = context.applicationContext
        MaliGpuCounters.attach(appContext)
        cpuSampler.reset()
        gpuSampler.reset()
        synchronized(frames) { frameCount = 0 }
        synchronized(windows) { windows.clear(); firstFrameMs = 0L }
        isRunning = true
        worker = thread(name = "perf-metrics", isDaemon = true) {
            var second = 0
            while (isRunning) {
                try {
                    Thread.sleep(TICK_MS)
                } catch (_: InterruptedException) {
                    break
                }
                tick(appContext)
                // The process scan's thread samples are taken per five-minute window of the session.
                SessionProcessTelemetry.tick(++second / 300)
            }
        }
    }

    /** Stops sampling; returns once the last tick has landed, so the session's summary holds it. */
    @Synchronized
    fun stop() {
        if (!isRunning) return
        isRunning = false
        worker?.apply { interrupt(); join() }
        worker = null
        MaliGpuCounters.close()
    }

    /** Mean fps of each five-minute window of the last session that had frames. */
    fun fpsBy5Min(): List<Int> = synchronized(windows) { windows.values.map { (it.fpsSum / it.ticks).roundToInt() } }

    /** Each window's GPU load (`gpu_avg`), clock (`gpu_clk_mhz_avg`) and thermal peak (`thermal_status_max`), where it had them. */
    fun perfBy5Min(): List<Map<String, Int>> = synchronized(windows) {
        windows.values.map { w ->
            buildMap {
                if (w.gpuTicks > 0) put("gpu_avg", (w.gpuSum / w.gpuTicks).toInt())
                if (w.clockTicks > 0) put("gpu_clk_mhz_avg", (w.clockSum / w.clockTicks).toInt())
                w.thermalMax?.let { put("thermal_status_max", it) }
            }
        }
    }

    private fun tick(context: Context) {
        val window = synchronized(frames) { frames.copyOf(frameCount).also { frameCount = 0 } }
        val fps = computeFrameWindowStats(window, window.size, 0L, deltaScratch).fps
        val gpu = gpuSampler.sample().also { latestGpuUsage = it }
        val refreshHz = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate ?: 0f
        val gpuPercent = gpu.percent.takeIf { gpu.source != GpuUsageSampler.SOURCE_NONE }
        val thermalStatus = ThermalHeadroom.status(context)
        SessionPerfSampler.tick(
            window, window.size, 1, fps, refreshHz, PowerManager.getTargetFps(), cpuSampler.sample(),
            gpuPercent, null, ThermalHeadroom.read(context), thermalStatus,
        )
        if (fps > 0f) synchronized(windows) {
            val now = SystemClock.elapsedRealtime()
            if (firstFrameMs == 0L) firstFrameMs = now
            windows.getOrPut(((now - firstFrameMs) / 1000 / 300).toInt()) { Window() }.apply {
                fpsSum += fps
                ticks++
                gpuPercent?.let { gpuSum += it; gpuTicks++ }
                PowerTelemetry.getLatestGpuClkMhz()?.let { clockSum += it; clockTicks++ }
                thermalStatus?.let { thermalMax = maxOf(thermalMax ?: it, it) }
            }
        }
    }
}
