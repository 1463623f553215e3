/*
 * Runs Amazon game downloads, at most one active per appId. `start` records a `DownloadInfo` in
 * the shared map and launches a job on its own IO scope. The job turns the native downloader's
 * callbacks into a suspending call and, only on success, marks the game installed through
 * `AmazonManager`. Success or failure, the job then drops its entry and emits status events, while
 * `getDownloadInfo` reads the same map in the meantime.
 */
package app.jalmetra.service.amazon

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.AmazonGame
import app.jalmetra.data.DownloadInfo
import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.download.NativeAmazonDownload
import app.jalmetra.service.download.NativeAmazonDownloadListener
import app.jalmetra.ui.util.SnackbarManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Downloads Amazon games' files through the native downloader (from the game's manifest, each file
 * checked against its hash), then records the game installed; the graph builds it with what
 * AmazonDownloadManager_Factory passes.
 */
@Singleton
class AmazonDownloadManager @Inject constructor(private val amazonManager: AmazonManager) {
    /**
     * Holds in-flight downloads only, keyed by appId; each job removes its own entry when it ends.
     */
    private val downloads = ConcurrentHashMap<Int, DownloadInfo>()
    /**
     * With a `SupervisorJob`, one failed download does not cancel the other downloads running in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun getDownloadInfo(appId: Int): DownloadInfo? = downloads[appId]

    /** Downloads [game] into [installDir] from [baseUrl] with the session's [token]; a failure says why and leaves it uninstalled. */
    fun start(context: Context, game: AmazonGame, installDir: File, baseUrl: String, token: String): DownloadInfo {
        // A repeated start for an appId whose download is still active returns that download's
        // info instead of starting a second one.
        downloads[game.appId]?.takeIf { it.isActive }?.let { return it }
        val info = DownloadInfo(game.appId)
        downloads[game.appId] = info
        info.job = scope.launch {
            runCatching {
                // Suspends until `onComplete` resumes it; a failure resumes with an `IOException`,
                // which `runCatching` catches so the failure branch runs.
                suspendCancellableCoroutine { cont ->
                    NativeAmazonDownload.start(installDir.path, baseUrl, token, game.productId, object : NativeAmazonDownloadListener {
                        // For example, 250 of 1000 bytes gives 0.25; a total of 0 is raised to 1,
                        // so progress reads 0 instead of dividing by zero.
                        override fun onProgress(bytesDone: Long, bytesTotal: Long, filesDone: Long, filesTotal: Long) =
                            info.setProgress(bytesDone.toFloat() / bytesTotal.coerceAtLeast(1))

                        override fun onLog(line: String) {
                            Timber.tag("AmazonDownload").i(line)
                        }

                        override fun onComplete(success: Boolean, error: String?, bytesWritten: Long) {
                            // Ignores a completion that arrives after the continuation was
                            // cancelled or already resumed, because resuming it twice would throw.
                            if (!cont.isActive) return
                            // A null or empty native error becomes "download failed", so the
                            // snackbar always has a reason to show.
                            if (success) cont.resume(Unit) else cont.resumeWithException(IOException(error.orEmpty().ifEmpty { "download failed" }))
                        }
                    })
                }
                // Reached only after a successful resume, so a failed download leaves the game
                // uninstalled.
                amazonManager.setInstalled(game.productId, installDir.path)
            }.onFailure {
                Timber.tag("AmazonDownload").e(it, "Amazon download of ${game.productId} failed")
                SnackbarManager.show(context.getString(R.string.contents_install_failed, it.message.orEmpty()))
            }
            // The two-argument remove deletes the entry only if it still maps to this info, so a
            // newer download for the same appId keeps its entry.
            downloads.remove(game.appId, info)
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(game.appId, false))
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(game.appId))
        }
        // Announces the download as active; the job emits the matching inactive status when it
        // ends.
        PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(game.appId, true))
        return info
    }
}
