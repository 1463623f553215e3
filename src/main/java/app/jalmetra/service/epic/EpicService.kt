package app.jalmetra.service.epic

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.EpicGame
import dagger.hilt.android.internal.managers.ServiceComponentManager
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

/** The Epic store's service: while it runs, [getInstance] hands its managers to the rest of the app. */
class EpicService : Service() {
    @Inject lateinit var epicManager: EpicManager

    @Inject lateinit var epicDownloadManager: EpicDownloadManager

    @Inject lateinit var epicOverlayManager: EpicOverlayManager

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as EpicService_GeneratedInjector).injectEpicService(this)
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile private var instance: EpicService? = null

        private val downloads = ConcurrentHashMap<Int, DownloadInfo>()

        fun getInstance(): EpicService? = instance

        /** The game [appId]; null while the service is not running. Blocks on the database. */
        fun getEpicGameOf(appId: Int): EpicGame? = runBlocking { app.jalmetra.service.epic.getEpicGameOf(appId) }

        fun getDLCForGame(appId: Int): List<EpicGame> = runBlocking { getDlcForGame(appId) }

        fun isGameInstalled(context: Context, appId: Int): Boolean = getEpicGameOf(appId)?.isInstalled == true

        /** The running download of game [appId], if any. */
        fun getDownloadInfo(appId: Int): DownloadInfo? = downloads[appId]
    }
}
