package app.jalmetra.service.gog

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.data.GOGGame
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject

/** The GOG store's service: while it runs, its managers answer the rest of the app. */
class GOGService : Service() {
    @Inject lateinit var gogManager: GOGManager

    @Inject lateinit var gogDownloadManager: GOGDownloadManager

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as GOGService_GeneratedInjector).injectGOGService(this)
        super.onCreate()
        GOGConstants.defaultGOGGamesPath = java.io.File(filesDir, "GOG Games").path
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile private var instance: GOGService? = null

        /** The game [gameId]; null while the service is not running. */
        suspend fun getGOGGameOf(gameId: String): GOGGame? = instance?.gogManager?.getGameById(gameId)

        /** Where the game [gameId] is installed; null when it isn't or the service is not running. */
        suspend fun getInstallPath(gameId: String): String? = getGOGGameOf(gameId)?.installPath?.ifEmpty { null }

        /** The DLC of the game [gameId] for [language] (see [GOGDownloadManager.getDlcOptions]). */
        suspend fun getDlcOptions(context: Context, gameId: String, language: String): Result<GogDlcOptions> =
            instance?.gogDownloadManager?.getDlcOptions(context, gameId, language)
                ?: Result.failure(IllegalStateException("The GOG service is not running"))
    }
}
