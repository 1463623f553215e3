package app.jalmetra.service.gog

import android.app.Service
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
    }
}
