package app.jalmetra.service.gog

import android.app.Service
import android.content.Intent
import android.os.IBinder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import javax.inject.Inject

/** The GOG store's service, which holds its managers while it runs. */
class GOGService : Service() {
    @Inject lateinit var gogManager: GOGManager

    @Inject lateinit var gogDownloadManager: GOGDownloadManager

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as GOGService_GeneratedInjector).injectGOGService(this)
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
