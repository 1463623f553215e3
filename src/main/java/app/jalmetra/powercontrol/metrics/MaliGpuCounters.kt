package app.jalmetra.powercontrol.metrics

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.winlator.core.GPUInformation
import java.io.File
import java.util.Locale
import kotlin.jvm.JvmStatic
import timber.log.Timber

object MaliGpuCounters {
    private const val TAG = "GNCounters"
    private const val LOG_EVERY_N = 20

    /**
     * nativeOpen can crash the process. If an earlier attempt never returned from nativeOpen
     * (the marker file was left behind), this device is disabled for good.
     */
    private const val PREFS = "gncounters"
    private const val PREF_DISABLED = "disabled_after_crash"
    private const val OPEN_MARKER = "gncounters.opening"

    private const val SOURCE = "mali/counters"

    // Minimum time between native samples; in between, the last reading is returned.
    private const val MIN_NATIVE_INTERVAL_MS = 400L

    // Turns raw native samples into a utilisation percentage.
    private val estimator = MaliUtilEstimator()

    @Volatile private var context: Context? = null

    @Volatile private var available: Boolean? = null

    private var libraryLoaded: Boolean? = null
    private var open: Boolean = false
    private var lastNativeMs: Long = 0L
    private var lastReading: GpuUsageReading? = null
    private var sampleCount: Int = 0

    /** libgncounters backend in use, once open (diagnostics readout). */
    @Volatile var backend: String? = null
        private set

    /** Last GPU clock decoded from backend counters, in MHz. */
    @Volatile var lastClockMhz: Float? = null
        private set

    @Synchronized
    fun attach(context: Context) {
        this.context = context.applicationContext
        // A re-attach starts fresh: no previous estimator state, cached reading or log counter.
        estimator.reset()
        lastReading = null
        lastClockMhz = null
        lastNativeMs = 0L
        sampleCount = 0
    }

    /** True only when reads will plausibly be non-null. Result cached once decided. */
    @Synchronized
    fun isAvailable(): Boolean {
        available?.let { return it }
        val ctx = context ?: return false
        val renderer = runCatching { GPUInformation.getRenderer(ctx) }.getOrNull()
        val gate = gateAllows(renderer, Build.HARDWARE, File("/dev/mali0").exists())
        // Evaluation short-circuits, so the crash guard, library load and nativeOpen only run when
        // the gate allows Mali.
        val decided = gate && !crashGuardTripped(ctx) && loadLibrary() && openNative()
        Timber.tag(TAG).i("available=%s renderer=%s hardware=%s backend=%s", decided, renderer ?: "?", Build.HARDWARE, backend ?: "none")
        // A false result is cached as well. Neither attach nor close clears it, so this process
        // never retries after a negative decision.
        available = decided
        return decided
    }

    @Synchronized
    fun sample(): GpuUsageReading? {
        context ?: return null
        if (!isAvailable()) return null
        // After close, a device already judged available reopens here on the next sample.
        if (!open && !openNative()) return null

        val now = SystemClock.elapsedRealtime()
        // Call into native at most once per MIN_NATIVE_INTERVAL_MS; serve the cached reading otherwise.
        if (lastNativeMs != 0L && now - lastNativeMs < MIN_NATIVE_INTERVAL_MS) {
            return lastReading
        }
        lastNativeMs = now

        // JNI boundary: a driver/counter read failure must degrade to the cached
        // reading, not tear down the metrics pipeline.
        val r = runCatching { nativeSample() }
            .onFailure { Timber.tag(TAG).w(it, "nativeSample failed") }
            .getOrNull() ?: return lastReading

        // No estimate yet: keep the last good value.
        val util = estimator.update(r) ?: return lastReading

        // Element 1 is treated as the clock in MHz. Zero, negative or non-finite values become
        // null.
        lastClockMhz = r.getOrNull(1)?.takeIf { it.isFinite() && it > 0f }
        val reading = GpuUsageReading(util, SOURCE)
        lastReading = reading
        // Logs the first sample and then every 20th one (counts 0, 20, 40 and so on).
        if (sampleCount++ % LOG_EVERY_N == 0) {
            Timber.tag(TAG).i(
                "util=%d%% clk=%s active=%.0fMHz peak=%.0fMHz backend=%s",
                util,
                lastClockMhz?.let { String.format(Locale.US, "%.0fMHz", it) } ?: "-",
                r[2] / 1_000_000f,
                estimator.peakActiveMhz,
                backend ?: "?",
            )
        }
        return reading
    }

    @Synchronized
    fun close() {
        if (open) {
            runCatching { nativeClose() }.onFailure { Timber.tag(TAG).w(it, "nativeClose failed") }
            open = false
        }
        // With context cleared, sample returns null until attach is called again.
        context = null
        lastReading = null
        lastClockMhz = null
    }

    private fun openNative(): Boolean {
        // A crash in nativeOpen is uncatchable, so arm a marker that outlives the process and
        // remove it only once the call has returned. A marker still on disk later means the
        // device gets disabled by crashGuardTripped.
        val marker = context?.filesDir?.let { File(it, OPEN_MARKER) }
        // The marker is created before nativeOpen is called. If there is no context or the file
        // cannot be created, the open goes ahead without the guard.
        runCatching { marker?.createNewFile() }

        open = try {
            val ok = nativeOpen()
            // An empty backend name or "none" is stored as null.
            backend = nativeBackend().takeIf { it.isNotEmpty() && it != "none" }
            ok
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "nativeOpen failed")
            false
        }
        // The marker is removed after both a normal return and a thrown exception. Only a process
        // that dies inside nativeOpen leaves it on disk.
        runCatching { marker?.delete() }
        return open
    }

    /**
     * True if counters are disabled on this device. Latches [PREF_DISABLED] and removes the
     * [OPEN_MARKER] when a marker left behind by an earlier nativeOpen is found.
     */
    private fun crashGuardTripped(ctx: Context): Boolean {
        val prefs = runCatching {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }.getOrNull()
        if (prefs?.getBoolean(PREF_DISABLED, false) == true) {
            Timber.tag(TAG).i("disabled: an earlier nativeOpen crashed the process")
            return true
        }
        val marker = File(ctx.filesDir, OPEN_MARKER)
        if (marker.exists()) {
            Timber.tag(TAG).w("previous nativeOpen did not return; disabling Mali counters on this device")
            // commit writes synchronously, so the latch is on disk before the marker is deleted.
            runCatching { prefs?.edit()?.putBoolean(PREF_DISABLED, true)?.commit() }
            runCatching { marker.delete() }
            return true
        }
        return false
    }

    /**
     * Load libgncounters, caching the outcome so a missing library is a single warn line.
     */
    private fun loadLibrary(): Boolean {
        libraryLoaded?.let { return it }
        val loaded = runCatching {
            System.loadLibrary("gncounters")
        }
            .onFailure { Timber.tag(TAG).w(it, "libgncounters unavailable") }
            .isSuccess
        libraryLoaded = loaded
        return loaded
    }

    /**
     * Never open Mali counters on a renderer that isn't Mali; fall back to the hardware name
     * only when the renderer is unknown.
     */
    internal fun gateAllows(renderer: String?, hardware: String?, devMaliExists: Boolean): Boolean {
        // Without /dev/mali0 the gate always refuses, whatever the renderer says.
        if (!devMaliExists) return false

        val r = renderer.orEmpty().lowercase(Locale.US)
        // This is checked before the Mali names, so a renderer string naming another vendor is
        // refused even if it also contains "mali".
        val vendorMismatch = listOf("adreno", "powervr", "xclipse").any { it in r }
        if (vendorMismatch) return false

        val rendererSaysMali = "mali" in r || "immortalis" in r
        val hardwareSaysMali = "mali" in hardware.orEmpty().lowercase(Locale.US)
        // The hardware name is only consulted when the renderer is null or blank.
        return rendererSaysMali || (r.isBlank() && hardwareSaysMali)
    }

    @JvmStatic private external fun nativeOpen(): Boolean
    @JvmStatic private external fun nativeSample(): FloatArray?
    @JvmStatic private external fun nativeClose()
    @JvmStatic private external fun nativeBackend(): String
}
