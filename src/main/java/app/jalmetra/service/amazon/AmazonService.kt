package app.jalmetra.service.amazon

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.service.NotificationHelper
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject

/** The Amazon store's service: while it runs, its managers serve the rest of the app. */
class AmazonService : Service() {
    @Inject lateinit var notificationHelper: NotificationHelper

    @Inject lateinit var amazonManager: AmazonManager

    @Inject lateinit var amazonDownloadManager: AmazonDownloadManager

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as AmazonService_GeneratedInjector).injectAmazonService(this)
        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The Amazon games' DAO for code that runs while the service does not. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AmazonDaoEntryPoint {
        fun amazonGameDao(): AmazonGameDao
    }

}
