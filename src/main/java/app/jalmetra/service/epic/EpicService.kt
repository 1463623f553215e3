package app.jalmetra.service.epic

import android.app.Service
import android.content.Intent
import android.os.IBinder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject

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

        fun getInstance(): EpicService? = instance
    }
}
