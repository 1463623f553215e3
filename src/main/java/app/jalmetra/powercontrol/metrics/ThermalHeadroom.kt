package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList

object ThermalHeadroom {

    const val SOURCE_PLATFORM = "platform"
    const val SOURCE_KERNEL = "kernel"

    // Latest good values for the UI. status() publishes when publish = true;
    // read() publishes only when the caller passes publish = true.
    @Volatile
    var latest: Float? = null
        private set
    @Volatile
    var latestStatus: Int? = null
        private set
    // "platform" or "kernel", so the UI can label the kernel fallback.
    @Volatile
    var latestSource: String? = null
        private set

    private const val FORECAST_SECONDS = 10
    /**
     * Calls closer together than this reuse lastResult instead of querying PowerManager again.
     */
    private const val MIN_INTERVAL_MS = 1100L
    private val lock = Any()
    private var lastCallMs: Long = 0L
    private var lastResult: Float? = null
    // Whether the platform path has ever produced a value. Once it has,
    // status() stops falling back to the kernel thermal zones.
    @Volatile
    private var platformReports: Boolean = false
    // Last kernel status we told listeners about.
    private var lastNotifiedKernelStatus: Int? = null

    /**
     * Copy-on-write lets listeners be added or removed while notifyKernel iterates.
     */
    private val kernelListeners = CopyOnWriteArrayList<(Int) -> Unit>()

    fun addKernelStatusListener(listener: (Int) -> Unit) { kernelListeners.add(listener) }
    fun removeKernelStatusListener(listener: (Int) -> Unit) { kernelListeners.remove(listener) }

    /**
     * Also clears platformReports, so status() reads kernel zones again.
     */
    fun reset() {
        synchronized(lock) {
            latest = null
            latestStatus = null
            latestSource = null
            lastResult = null
            lastCallMs = 0L
            platformReports = false
            lastNotifiedKernelStatus = null
        }
    }

    /**
     * Listeners run outside the lock and only on a change; one throwing listener does not stop the
     * rest.
     */
    private fun notifyKernel(status: Int) {
        val changed = synchronized(lock) {
            if (lastNotifiedKernelStatus == status) false else { lastNotifiedKernelStatus = status; true }
        }
        if (changed) for (l in kernelListeners) runCatching { l(status) }
    }

    fun read(context: Context, publish: Boolean = true): Float? {
        // getThermalHeadroom needs API 30; below that no headroom is reported or cached.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }

        synchronized(lock) {
            val now = SystemClock.elapsedRealtime()
            // The stamp is taken before querying, so a missing manager or failed query also waits
            // out the interval.
            if (lastCallMs == 0L || now - lastCallMs >= MIN_INTERVAL_MS) {
                lastCallMs = now
                val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    ?: return null
                val fresh = try {
                    manager.getThermalHeadroom(FORECAST_SECONDS)
                } catch (error: Throwable) {
                    null
                }
                // NaN or infinite headroom is stored as null, not as a number.
                lastResult = fresh?.takeIf { it.isFinite() }
                if (lastResult != null) {
                    platformReports = true
                }
            }
            if (publish) {
                // A null result never clears latest, so the UI keeps the last good value.
                lastResult?.let { latest = it }
            }
            return lastResult
        }
    }

    fun status(context: Context, publish: Boolean = true): Int? {
        val platform: Int? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            try { manager?.currentThermalStatus } catch (error: Throwable) { null }
        } else null
        // A status of 0 alone never marks the platform as reporting.
        if (platform != null && platform > 0) platformReports = true
        val kernel = if (!platformReports) {
            try { KernelThermal.read() } catch (error: Throwable) { null }
        } else null
        // Example: platform 0, kernel 2, never reported gives (2, "kernel").
        val (status, source) = combine(platform, kernel, platformReports)
        // If the kernel wins, tell listeners about the new status.
        if (status != null && source == SOURCE_KERNEL) notifyKernel(status)
        if (publish && status != null) {
            latestStatus = status
            latestSource = source
        }
        return status
    }

    // Pure decision: which status + source to publish. Once the platform path
    // has ever reported (platformReports), trust it verbatim so a cool 0 is a
    // real reading that clears the indicator, not a null to paper over. Only
    // when the platform path has never produced a value do we fall back to the
    // kernel thermal zones.
    internal fun combine(platform: Int?, kernel: Int?, platformReports: Boolean): Pair<Int?, String?> = when {
        // Once the platform path is trusted it owns the reading: a platform 0
        // clears the indicator, a null holds the last good value (latestStatus is
        // not overwritten). A kernel value never surfaces while the platform
        // path is alive.
        platformReports -> platform to (if (platform != null) SOURCE_PLATFORM else null)
        // Platform has never reported: a kernel read beats nothing.
        kernel != null -> maxOf(platform ?: 0, kernel) to SOURCE_KERNEL
        else -> platform to (if (platform != null) SOURCE_PLATFORM else null)
    }
}
