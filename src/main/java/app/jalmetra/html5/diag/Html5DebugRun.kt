package app.jalmetra.html5.diag

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.view.Display
import android.view.Window
import android.webkit.ConsoleMessage

import androidx.webkit.WebViewCompat

import app.jalmetra.html5.host.AngleOverrideAdvisor
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.utils.DebugReportUtils

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

/**
 * Recorder for an HTML5 debug run. While a run is active, console lines go to the wine log
 * file from [DebugReportUtils.wineLogFile], and frame-timing samples plus launch info go to a
 * sidecar JSON that [applyToHeader] merges into a debug-report header (avgFps / totalFrames
 * stay null for HTML5; the HTML5 diagnostics live in the `html5` object).
 *
 * All file writes run on a single background thread.
 */
object Html5DebugRun {

    private const val TAG = "Html5DebugRun"

    /* Cap on frame windows kept per ring: the first one plus a rolling tail. */
    private const val MAX_FRAME_SAMPLES = 16
    /* Minimum interval between flushes for plain console lines. */
    private const val FLUSH_INTERVAL_MS = 1_000L

    /* Prefix on host-side frame-timing lines in the log. */
    const val HOST_FRAMES_PREFIX = "[GN-DIAG-HOST] "

    /** Prefix of the game's frame-timing console lines. */
    const val GAME_LINE_PREFIX = "[GN-DIAG-GAME] "
    /** Script asking the page to flush its diagnostics, if it provides a flush hook. */
    const val FLUSH_JS = "(window.__gnDiagFlush ? window.__gnDiagFlush() : null)"

    @Volatile
    private var active = false

    @Volatile
    private var hostFrames: Html5HostFrameMetrics? = null

    fun isActive(): Boolean = active

    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, TAG).apply { isDaemon = true } }

    /* Background-thread state (only touched from [executor] tasks): */
    private var writer: BufferedWriter? = null
    private var sidecarFile: File? = null
    private var sidecar: JSONObject? = null
    private var startedAtElapsedMs = 0L
    private var lastFlushMs = 0L

    private fun sidecarFile(context: Context, appId: String): File =
        File(DebugReportUtils.wineLogFile(context, appId).parentFile, "debug_run_$appId.html5.json")

    /** Starts host frame-timing sampling for [window] once per active run. */
    fun attachWindow(context: Context, window: Window) {
        // Only one sampler per run. finish() clears it, which allows the next run to attach again.
        if (!active || hostFrames != null) return
        hostFrames = Html5HostFrameMetrics(context.applicationContext, window, ::onHostFrames)
            .also { it.start() }
    }

    /**
     * Begin a recording window: opens the log, writes the launch info to it and to the sidecar.
     */
    fun start(context: Context, appId: String, container: WebViewContainer, engine: String?) {
        val appCtx = context.applicationContext
        val launch = runCatching { launchInfo(appCtx, container, engine) }
            .onFailure { Timber.tag(TAG).e(it, "launch info failed") }
            .getOrDefault(JSONObject())
        // Built on the caller's thread and handed to the task as the sidecar itself, so later puts
        // mutate this same object.
        launch.put("startedAtMs", System.currentTimeMillis())
        // Set before the open task is queued. The executor is single-threaded, so any console task
        // queued after this runs after the writer and sidecar exist.
        active = true
        executor.execute {
            runCatching {
                // Closes a writer left by a run that never reached finish() before a new one is
                // opened.
                closeWriter()
                val file = DebugReportUtils.wineLogFile(appCtx, appId)
                file.parentFile?.mkdirs()
                // FileOutputStream without append truncates the previous run's log.
                writer = BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8))
                sidecarFile = sidecarFile(appCtx, appId)
                sidecar = launch
                startedAtElapsedMs = SystemClock.elapsedRealtime()
                writeLine("html5 debug run $launch")
                flush()
                saveSidecar()
            }.onFailure { Timber.tag(TAG).e(it, "start failed for %s", appId) }
        }
    }

    /** WebChromeClient.onConsoleMessage: one line into the capture log. */
    fun onConsoleMessage(msg: ConsoleMessage) {
        if (!active) return
        val text = msg.message() ?: return
        val line = "${levelOf(msg.messageLevel())} ${msg.sourceId()}:${msg.lineNumber()} $text"
        executor.execute {
            runCatching {
                writeLine(line)
                /* Game frame-timing lines feed the sidecar (rolling ring inside). */
                if (text.startsWith(GAME_LINE_PREFIX)) {
                    // A frame line that is not valid JSON throws here. It is already written to
                    // the log, but it never reaches the sidecar.
                    addFrameSample(JSONObject(text.removePrefix(GAME_LINE_PREFIX)))
                    flush()
                } else if (SystemClock.elapsedRealtime() - lastFlushMs >= FLUSH_INTERVAL_MS) {
                    flush()
                }
            }.onFailure { Timber.tag(TAG).w(it, "console line not recorded") }
        }
    }

    /**
     * Teardown hook: the page's final frame sample. Written to the log and added to the sidecar.
     */
    fun onFinalSample(json: String?) {
        // Blank input and the literal string "null" both mean the page returned no sample.
        if (!active || json.isNullOrBlank() || json == "null") return
        executor.execute {
            runCatching {
                val sample = JSONObject(json)
                writeLine(GAME_LINE_PREFIX + sample)
                addFrameSample(sample)
                flush()
            }.onFailure { Timber.tag(TAG).w(it, "final frame sample not recorded") }
        }
    }

    /**
     * Probe result from the page, stored in the sidecar's `probe` object and logged.
     */
    fun onProbe(json: String) {
        if (!active) return
        executor.execute {
            runCatching {
                val probe = JSONObject(json)
                // With no open sidecar, the probe is only logged.
                sidecar?.put("probe", probe)
                saveSidecar()
                writeLine("webview probe $probe")
                flush()
            }.onFailure { Timber.tag(TAG).w(it, "probe not recorded") }
        }
    }

    /** Lifecycle end marker. Synchronous on the caller's thread, bounded, exception-safe. */
    fun finish() {
        if (!active) return
        /* Stop host frame sampling before the run is closed. */
        hostFrames?.drain()
        hostFrames = null
        active = false
        runCatching {
            // Blocks for at most FINISH_TIMEOUT_SEC. On timeout, get() throws and is only logged;
            // the queued task may still run later. Because active is already false, no new lines
            // are queued behind it.
            executor.submit {
                sidecar?.put("endedAtMs", System.currentTimeMillis())
                saveSidecar()
                closeWriter()
                sidecar = null
                sidecarFile = null
            }.get(FINISH_TIMEOUT_SEC, TimeUnit.SECONDS)
        }.onFailure { Timber.tag(TAG).w(it, "finish did not complete") }
    }

    /**
     * Enrich a debug-report HEADER object in place with HTML5-aware values: `runtime: "html5"`,
     * avgFps/totalFrames null, sessionLengthSec from the sidecar's start/end times, and the
     * `html5` object from the sidecar. No-op when the sidecar is missing.
     */
    fun applyToHeader(context: Context, appId: String, header: JSONObject) {
        val file = sidecarFile(context, appId)
        if (!file.exists()) return
        // An unreadable sidecar still marks the header as html5, with an empty html5 object.
        val html5 = runCatching { JSONObject(file.readText()) }
            .onFailure { Timber.tag(TAG).w(it, "unreadable sidecar for %s", appId) }
            .getOrDefault(JSONObject())
        val started = html5.optLong("startedAtMs")
        val ended = html5.optLong("endedAtMs")
        header.put("runtime", "html5")
        header.put("avgFps", JSONObject.NULL)
        header.put("totalFrames", JSONObject.NULL)
        header.put(
            "sessionLengthSec",
            if (started > 0 && ended > started) ((ended - started) / 1000).toInt() else JSONObject.NULL,
        )
        header.put("html5", html5)
    }

    /**
     * Deletes the previous run's sidecar on the caller's thread.
     */
    fun clearSidecar(context: Context, appId: String) {
        // Runs on the caller's thread. A missing file is not an error.
        sidecarFile(context, appId).delete()
    }

    /**
     * Records a host frame-timing window in the log and the sidecar. Swallows its exceptions at
     * the task boundary.
     */
    private fun onHostFrames(sample: JSONObject) {
        if (!active) return
        executor.execute {
            runCatching {
                writeLine(HOST_FRAMES_PREFIX + sample)
                appendWindow("hostFrames", "hostFrameWindowsTotal", sample)
                flush()
            }.onFailure { Timber.tag(TAG).w(it, "host frame window not recorded") }
        }
    }

    /* ------------------------------------------------------------------ internals */

    private fun launchInfo(context: Context, container: WebViewContainer, engine: String?): JSONObject {
        val systemWebView = runCatching { WebViewCompat.getCurrentWebViewPackage(context) }.getOrNull()
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val refreshHz = runCatching {
            (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplay(Display.DEFAULT_DISPLAY)?.refreshRate
        }.getOrNull()
        return JSONObject().apply {
            // An explicit engine argument wins over the container's profile.
            put("engine", engine ?: container.engineProfile)
            put("subEngine", container.subEngine ?: JSONObject.NULL)
            put("webRoot", container.webRoot)
            put("entryPoint", container.entryPoint)
            put("inputMap", container.inputMap)
            put("renderScale", container.renderScale.toDouble())
            put("touchscreenMode", container.isTouchscreenMode)
            put("webviewPackage", systemWebView?.packageName ?: JSONObject.NULL)
            put("webviewVersion", systemWebView?.versionName ?: JSONObject.NULL)
            put("angleOverrideActive", AngleOverrideAdvisor.isOverrideActive(context))
            put("refreshRateHz", refreshHz?.toDouble() ?: JSONObject.NULL)
            put("powerSaveMode", pm?.isPowerSaveMode ?: JSONObject.NULL)
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q).also {
                if (it && pm != null) put("thermalStatus", thermalName(pm.currentThermalStatus))
                else if (it) put("thermalStatus", JSONObject.NULL)
            }
        }
    }

    private fun thermalName(status: Int): String = when (status) {
        // Follows the PowerManager THERMAL_STATUS_* values 0..6. Any other value is written as its
        // number.
        0 -> "none"; 1 -> "light"; 2 -> "moderate"; 3 -> "severe"
        4 -> "critical"; 5 -> "emergency"; 6 -> "shutdown"
        else -> status.toString()
    }

    private fun levelOf(level: ConsoleMessage.MessageLevel?): String = when (level) {
        ConsoleMessage.MessageLevel.ERROR -> "E"
        ConsoleMessage.MessageLevel.WARNING -> "W"
        ConsoleMessage.MessageLevel.DEBUG -> "D"
        else -> "I"
    }

    /**
     * Game frame samples: the first one is kept, the rest roll (see [appendWindow]).
     */
    private fun addFrameSample(sample: JSONObject) =
        appendWindow("frames", "frameWindowsTotal", sample)

    /**
     * Bounded frame-timing ring shared by both sources (first window + rolling successors),
     * with a total-windows counter so the trim is visible. Saves the sidecar.
     */
    private fun appendWindow(key: String, totalKey: String, sample: JSONObject) {
        val current = sidecar ?: return
        val frames = current.optJSONArray(key) ?: JSONArray().also { current.put(key, it) }
        // When the ring is full, index 1 is dropped rather than index 0, so the first window
        // always survives. With 16 entries, removing index 1 and appending keeps the size at 16
        // and entry 0 unchanged.
        if (frames.length() >= MAX_FRAME_SAMPLES) frames.remove(1)
        frames.put(sample)
        current.put(totalKey, current.optInt(totalKey, 0) + 1)
        saveSidecar()
    }

    private fun writeLine(line: String) {
        val w = writer ?: return
        // Seconds since start(), padded to 8 characters. For example, 12_345 ms is written as "
        // 12.345 ".
        val seconds = (SystemClock.elapsedRealtime() - startedAtElapsedMs) / 1000.0
        w.write(String.format(Locale.US, "%8.3f ", seconds))
        w.write(line)
        w.newLine()
    }

    private fun flush() {
        writer?.flush()
        lastFlushMs = SystemClock.elapsedRealtime()
    }

    private fun saveSidecar() {
        val file = sidecarFile ?: return
        val current = sidecar ?: return
        // Rewrites the whole sidecar on every call, so the file always holds a complete JSON
        // object.
        file.writeText(current.toString())
    }

    private fun closeWriter() {
        // Errors from close are ignored so that writer is always reset.
        runCatching { writer?.close() }
        writer = null
    }

    private const val FINISH_TIMEOUT_SEC = 3L
}
