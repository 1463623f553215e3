package app.jalmetra.utils

import android.content.Context
import android.os.Build
import app.jalmetra.BuildConfig
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.optimize.OptimizeController
import com.winlator.container.ContainerData
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import timber.log.Timber

/**
 * A game's debug reports: each is a folder under the app's files with its header (the game, the
 * device as Optimize describes it, the app, the container's settings and a web player run's
 * record), the user's text and the log of the game's last run, kept until it is sent or deleted.
 */
object DebugReportUtils {
    private const val HEADER = "header.json"
    private const val ISSUE = "issue.txt"
    private const val LOG = "wine.log"
    private const val LOGCAT = "logcat.txt"

    /** The container's settings in full, defaults included. */
    private val settingsJson = Json { encodeDefaults = true }

    private fun safe(appId: String) = appId.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    private fun reportsRoot(context: Context) = File(context.filesDir, "debug_reports")

    /** Where a run of [appId] writes its log; the newest report copies it. */
    fun wineLogFile(context: Context, appId: String): File = File(context.filesDir, "debug_runs/${safe(appId)}/$LOG")

    /** The app's log being captured for a debug run; null when none is. */
    private var logcat: Timber.Tree? = null

    /** Captures the app's log while a debug run of [appId] records, beside the run's log, until [stopLogcatCapture]. */
    fun startLogcatCapture(context: Context, appId: String) {
        stopLogcatCapture()
        val file = File(wineLogFile(context, appId).parentFile, LOGCAT).apply { parentFile?.mkdirs(); delete() }
        logcat = object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) = synchronized(file) {
                file.appendText("${"VDIWEA".getOrElse(priority - 2) { '?' }}/${tag ?: "-"}: $message\n")
            }
        }.also { Timber.plant(it) }
    }

    fun stopLogcatCapture() {
        logcat?.let { Timber.uproot(it) }
        logcat = null
    }

    /** Writes a new report of [appId] ([name] is the game's title) and returns its folder. */
    fun createReport(context: Context, appId: String, name: String): File {
        val createdAt = System.currentTimeMillis()
        val dir = File(reportsRoot(context), "${safe(appId)}_$createdAt").apply { mkdirs() }
        val header = JSONObject()
            .put("appId", appId)
            .put("name", name)
            .put("createdAt", createdAt)
            .put("app", JSONObject().put("version", BuildConfig.VERSION_NAME).put("versionCode", BuildConfig.VERSION_CODE))
            .put("device", OptimizeController.eventDevice().put("sdk", Build.VERSION.SDK_INT).put("abis", JSONArray(Build.SUPPORTED_ABIS.toList())))
        if (ContainerUtils.hasContainer(context, appId)) {
            val data = ContainerUtils.toContainerData(ContainerUtils.getContainer(context, appId))
            header.put("container", JSONObject(settingsJson.encodeToString(ContainerData.serializer(), data)))
        }
        val log = wineLogFile(context, appId)
        if (log.isFile) log.copyTo(File(dir, LOG), overwrite = true)
        Html5DebugRun.applyToHeader(context, appId, header)
        File(dir, HEADER).writeText(header.toString())
        return dir
    }

    /** The report's header; empty when it can't be read. */
    fun readHeader(dir: File): JSONObject = runCatching { JSONObject(File(dir, HEADER).readText()) }.getOrDefault(JSONObject())

    /** Keeps the user's [text] with the report; false when it could not be written. */
    fun writeIssueText(dir: File, text: String): Boolean = runCatching { File(dir, ISSUE).writeText(text) }.isSuccess

    /** The run's log kept with the report, if there was one. */
    fun logOf(dir: File): File? = File(dir, LOG).takeIf { it.isFile }

    fun deleteReport(dir: File) {
        dir.deleteRecursively()
    }

    /** The newest report of [appId] that is still kept, if any. */
    fun newestReport(context: Context, appId: String): File? =
        reportsRoot(context).listFiles { f -> f.isDirectory && f.name.startsWith("${safe(appId)}_") && File(f, HEADER).isFile }
            ?.maxByOrNull { it.name.substringAfterLast('_').toLongOrNull() ?: 0L }
}
