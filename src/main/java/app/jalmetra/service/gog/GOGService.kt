package app.jalmetra.service.gog

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.PluviaApp
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.GOGGame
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
import kotlinx.coroutines.withContext
import timber.log.Timber

/** The GOG store's service: while it runs, its managers answer the rest of the app. */
class GOGService : Service() {
    @Inject lateinit var gogManager: GOGManager

    @Inject lateinit var gogDownloadManager: GOGDownloadManager

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as GOGService_GeneratedInjector).injectGOGService(this)
        super.onCreate()
        GOGConstants.defaultGOGGamesPath = java.io.File(filesDir, "GOG Games").path
        instance = this
    }

    override fun onDestroy() {
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile private var instance: GOGService? = null

        private val downloads = ConcurrentHashMap<String, DownloadInfo>()

        /** The running download of [gameId], if any. */
        fun getDownloadInfo(gameId: String): DownloadInfo? = downloads[gameId]

        /**
         * Starts installing [gameId] with the DLC [dlcIds] in [language] (see
         * [GOGDownloadManager.downloadGame]); the download is listed until it ends.
         */
        fun downloadGame(gameId: String, language: String, dlcIds: Set<String>): Result<DownloadInfo> {
            val service = instance ?: return Result.failure(IllegalStateException("The GOG service is not running"))
            val info = DownloadInfo(gameId.toInt())
            downloads[gameId] = info
            info.job = service.scope.launch {
                service.gogDownloadManager.downloadGame(gameId, language, dlcIds, info)
                    .onSuccess {
                        ContainerUtils.createContainerForInstall(service, "${GameSource.GOG.name}_$gameId")
                        FossilizeManager.downloadPoolDuringInstall(service, info, "${GameSource.GOG.name}_$gameId", "gog", gameId)
                        DownloadService.invalidateCache()
                        PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(info.gameId))
                    }
                    .onFailure { Timber.tag("GOG").e(it, "Download of $gameId failed") }
                downloads.remove(gameId, info)
                PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(info.gameId, false))
            }
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(info.gameId, true))
            return Result.success(info)
        }

        /** Removes what a stopped download of [gameId] left in the chunk cache. */
        fun cleanupDownload(gameId: String) {
            instance?.let { File(it.cacheDir, "gog_chunks/$gameId").deleteRecursively() }
        }

        /** Whether the library records [gameId] as installed (see [DownloadService]). */
        suspend fun isGameInstalled(gameId: String): Boolean =
            DownloadService.isInstalled("${GameSource.GOG.name}_$gameId") { getGOGGameOf(gameId)?.isInstalled == true }

        /**
         * Deletes the game's folder (an unfinished download's too) and its container, and records it
         * as not installed.
         */
        suspend fun deleteGame(context: Context, libraryItem: LibraryItem): Result<Unit> = runCatching {
            val gameId = libraryItem.gameId.toString()
            val manager = instance?.gogManager ?: throw IllegalStateException("The GOG service is not running")
            val game = manager.getGameById(gameId) ?: throw IllegalArgumentException("No GOG game $gameId")
            if (game.installPath.isNotEmpty() && !File(game.installPath).deleteRecursively()) {
                throw IOException("Couldn't delete ${game.installPath}")
            }
            manager.recordUninstall(gameId)
            FossilizeManager.dropStagedPool(context, "gog", gameId)
            ContainerUtils.deleteContainer(context, libraryItem.appId)
            PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(libraryItem.gameId))
        }

        /** Whether GOG has a newer build of [gameId] than the one in [installPath] (see [GOGDownloadManager.isUpdatePending]). */
        suspend fun isUpdatePending(gameId: String, installPath: File): Boolean = withContext(Dispatchers.IO) {
            instance?.gogDownloadManager?.isUpdatePending(installPath, gameId) == true
        }

        /** The game [gameId]; null while the service is not running. */
        suspend fun getGOGGameOf(gameId: String): GOGGame? = instance?.gogManager?.getGameById(gameId)

        /** Stores the signed-in account's games (see [GOGManager.refreshLibrary]). */
        suspend fun refreshLibrary(): Result<Int> =
            instance?.gogManager?.refreshLibrary() ?: Result.failure(IllegalStateException("The GOG service is not running"))

        /** Where the game [gameId] is installed; null when it isn't or the service is not running. */
        suspend fun getInstallPath(gameId: String): String? = getGOGGameOf(gameId)?.installPath?.ifEmpty { null }

        /** The DLC of the game [gameId] for [language] (see [GOGDownloadManager.getDlcOptions]). */
        suspend fun getDlcOptions(context: Context, gameId: String, language: String): Result<GogDlcOptions> =
            instance?.gogDownloadManager?.getDlcOptions(context, gameId, language)
                ?: Result.failure(IllegalStateException("The GOG service is not running"))
    }
}
