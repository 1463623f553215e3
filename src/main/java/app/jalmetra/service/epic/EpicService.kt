/*
 * Runs as an Android service whose companion holds the live instance and a map of running
 * downloads. Callers reach the Epic managers through static calls that fail or return defaults
 * while the service is down. downloadGame launches the install in the service's scope, lists its
 * DownloadInfo until the job ends, and emits download and library events around it.
 * isUpdatePending compares the installed state file with the Live builds, and deleteGame removes
 * the files and records the uninstall. Destroying the service cancels its scope and with it every
 * running download.
 */
package app.jalmetra.service.epic

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.PluviaApp
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.DownloadService
import app.jalmetra.shadercache.FossilizeManager
import app.jalmetra.utils.ContainerUtils
import dagger.hilt.android.internal.managers.ServiceComponentManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/** The Epic store's service: while it runs, [getInstance] hands its managers to the rest of the app. */
class EpicService : Service() {
    @Inject lateinit var epicManager: EpicManager

    @Inject lateinit var epicDownloadManager: EpicDownloadManager

    @Inject lateinit var epicOverlayManager: EpicOverlayManager

    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fields are injected before instance is published, so no caller can reach a manager that is
     * not yet set.
     */
    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as EpicService_GeneratedInjector).injectEpicService(this)
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared first so static calls stop reaching the service before its scope is cancelled.
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Volatile because static callers read it from any thread.
         */
        @Volatile private var instance: EpicService? = null

        /**
         * Kept in the companion, so it outlives any one instance; keyed by app id and shared
         * across threads.
         */
        private val downloads = ConcurrentHashMap<Int, DownloadInfo>()

        fun getInstance(): EpicService? = instance

        /** The game [appId]; null while the service is not running. Blocks on the database. */
        fun getEpicGameOf(appId: Int): EpicGame? = runBlocking { app.jalmetra.service.epic.getEpicGameOf(appId) }

        fun getDLCForGame(appId: Int): List<EpicGame> = runBlocking { getDlcForGame(appId) }

        fun isGameInstalled(context: Context, appId: Int): Boolean = getEpicGameOf(appId)?.isInstalled == true

        /** The running download of game [appId], if any. */
        fun getDownloadInfo(appId: Int): DownloadInfo? = downloads[appId]

        /** Stores the signed-in account's apps (see [EpicManager.refreshLibrary]). */
        suspend fun refreshLibrary(context: Context): Result<Int> =
            instance?.epicManager?.refreshLibrary(context) ?: Result.failure(IllegalStateException("The Epic service is not running"))

        /**
         * Starts installing game [appId] with the DLC [installedDlcList] into [installPath] (see
         * [EpicDownloadManager.downloadGame]); the download is listed until it ends.
         */
        fun downloadGame(context: Context, appId: Int, installedDlcList: List<Int>, installPath: String, language: String): Result<DownloadInfo> {
            val service = instance ?: return Result.failure(IllegalStateException("The Epic service is not running"))
            val info = DownloadInfo(appId)
            // A later call for the same app id replaces the listed entry.
            downloads[appId] = info
            info.job = service.scope.launch {
                runCatching {
                    val game = service.epicManager.getGameById(appId) ?: throw IllegalArgumentException("No Epic game $appId")
                    val dlcs = installedDlcList.mapNotNull { service.epicManager.getGameById(it) }
                    service.epicDownloadManager.downloadGame(game, dlcs, installPath, info).getOrThrow()
                }.onSuccess {
                    // The container id joins the source name and the app id, for example EPIC_42.
                    ContainerUtils.createContainerForInstall(service, "${GameSource.EPIC.name}_$appId")
                    // The game is read again so the appName comes from the stored record.
                    service.epicManager.getGameById(appId)?.let { FossilizeManager.downloadPoolDuringInstall(service, info, "${GameSource.EPIC.name}_$appId", "epic", it.appName) }
                    DownloadService.invalidateCache()
                    PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(appId))
                }.onFailure { Timber.tag("Epic").e(it, "Download of $appId failed") }
                // Removed only while the entry is still this download's, so a newer download of
                // the same app stays listed.
                downloads.remove(appId, info)
                // Emitted whether the install succeeded or failed.
                PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, false))
            }
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, true))
            // Returns at once while the job runs on in the background.
            return Result.success(info)
        }

        /**
         * Whether Epic's Live build of the installed game [appId] or of one of its installed DLC is
         * newer than the one installed; the library takes the Live versions on the way.
         */
        suspend fun isUpdatePending(context: Context, appId: Int): Boolean {
            // With the service down or the game not installed, no update is reported.
            val manager = instance?.epicManager ?: return false
            val game = manager.getGameById(appId)?.takeIf { it.isInstalled } ?: return false
            for (app in listOf(game) + getDlcForGame(appId).filter { it.isInstalled }) {
                // Apps whose Live build can't be fetched are skipped rather than failing the whole
                // check.
                val live = manager.getLiveBuild(context, app).getOrNull()?.buildVersion ?: continue
                // Stores the Live version, so the stored version afterwards reads as the latest
                // build.
                if (live != app.version) updateInstalledGame(app.copy(version = live))
            }
            val state = EpicInstallState.read(game.installPath) ?: return false
            // The game is read again to see the version just stored. For example, with 1.0 in the
            // state file and 1.1 Live, the stored version becomes 1.1, differs from 1.0, and an
            // update is pending. Without a state file nothing is pending.
            return state.version != manager.getGameById(appId)?.version || hasDlcUpdate(game.installPath, appId)
        }

        /** Deletes the game's folder (an unfinished download's too) and container, and records it and its DLC as not installed. */
        suspend fun deleteGame(context: Context, libraryItem: LibraryItem): Result<Unit> = runCatching {
            val manager = instance?.epicManager ?: throw IllegalStateException("The Epic service is not running")
            val game = manager.getGameById(libraryItem.gameId) ?: throw IllegalArgumentException("No Epic game ${libraryItem.gameId}")
            // An empty path skips deletion, and a folder already gone counts as deleted because
            // deleteRecursively returns true for a missing file.
            if (game.installPath.isNotEmpty() && !File(game.installPath).deleteRecursively()) throw IOException("Couldn't delete ${game.installPath}")
            // Runs only after the folder is gone, so a failed delete leaves the game recorded as
            // installed.
            manager.recordUninstall(game.id)
            FossilizeManager.dropStagedPool(context, "epic", game.appName)
            deleteGame(context, game)
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(libraryItem.gameId))
        }
    }
}
