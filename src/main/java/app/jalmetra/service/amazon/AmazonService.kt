package app.jalmetra.service.amazon

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.service.NotificationHelper
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.components.SingletonComponent
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

/** The Amazon store's service: while it runs, its managers serve the rest of the app. */
class AmazonService : Service() {
    @Inject lateinit var notificationHelper: NotificationHelper

    @Inject lateinit var amazonManager: AmazonManager

    @Inject lateinit var amazonDownloadManager: AmazonDownloadManager

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as AmazonService_GeneratedInjector).injectAmazonService(this)
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The Amazon games' DAO for code that runs while the service does not. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface AmazonDaoEntryPoint {
        fun amazonGameDao(): AmazonGameDao
    }

    companion object {
        @Volatile private var instance: AmazonService? = null

        /** The game [appId]; null while the service is not running. Blocks on the database. */
        fun getAmazonGameByAppId(appId: Int): AmazonGame? = runBlocking { instance?.amazonManager?.getGameByAppId(appId) }

        fun getAmazonGameOf(productId: String): AmazonGame? =
            runBlocking { instance?.amazonManager?.getGameByProductId(productId) }
    }

}
