package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import app.jalmetra.powercontrol.PowerManager
import kotlin.concurrent.thread

/**
 * Samples the running game once a second while a session runs: the frames the renderer presented
 * since the previous tick, CPU and GPU load and the thermal state, handed to [SessionPerfSampler];
 * each tick is also one of [SessionProcessTelemetry]'s.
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

    private fun tick(context: Context) {
        val window = synchronized(frames) { frames.copyOf(frameCount).also { frameCount = 0 } }
        val fps = computeFrameWindowStats(window, window.size, 0L, deltaScratch).fps
        val gpu = gpuSampler.sample().also { latestGpuUsage = it }
        val refreshHz = context.getSystemService(DisplayManager::class.java)
            ?.getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate ?: 0f
        SessionPerfSampler.tick(
            window, window.size, 1, fps, refreshHz, PowerManager.getTargetFps(), cpuSampler.sample(),
            gpu.percent.takeIf { gpu.source != GpuUsageSampler.SOURCE_NONE }, null,
            ThermalHeadroom.read(context), ThermalHeadroom.status(context),
        )
    }
}
