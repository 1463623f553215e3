package app.jalmetra.service.amazon

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.PrefManager
import app.jalmetra.data.AmazonGame
import app.jalmetra.data.DownloadInfo
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.service.NotificationHelper
import app.jalmetra.utils.Net
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.net.URLEncoder
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import timber.log.Timber

/**
 * The Amazon store's service: while it runs, its managers serve the rest of the app. It signs in when
 * it starts (setting [PrefManager.amazonApiBaseUrl]; blank, no session) and fills the library.
 */
class AmazonService : Service() {
    @Inject lateinit var notificationHelper: NotificationHelper

    @Inject lateinit var amazonManager: AmazonManager

    @Inject lateinit var amazonDownloadManager: AmazonDownloadManager

    /** The Amazon session's work, which ends with the service. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as AmazonService_GeneratedInjector).injectAmazonService(this)
        super.onCreate()
        instance = this
        if (PrefManager.amazonApiBaseUrl.isNotBlank()) scope.launch { runCatching { signIn() }.onFailure { Timber.w(it, "Amazon sign-in failed") } }
    }

    override fun onDestroy() {
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    /** Signs in ([AmazonSignIn]) and adds the games the account owns to the library. */
    private suspend fun signIn() {
        accessToken = AmazonSignIn.signIn() ?: return
        val entitlements = api("entitlements")?.optJSONArray("entitlements") ?: return
        for (entitlement in (0 until entitlements.length()).map(entitlements::getJSONObject)) {
            val product = entitlement.getJSONObject("product")
            val productId = product.getString("id")
            amazonManager.addToLibrary(productId, entitlement.optString("id"), product.getString("title"), fetchDownloadSize(productId) ?: 0L)
        }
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

        /** The session's access token; null without a session. */
        @Volatile var accessToken: String? = null

        /** [path] of Amazon's servers with the session's token; null without a session or when refused. */
        private suspend fun api(path: String): JSONObject? = withContext(Dispatchers.IO) {
            val token = accessToken ?: return@withContext null
            val request = Request.Builder().url("${PrefManager.amazonApiBaseUrl.trimEnd('/')}/$path").header("Authorization", "Bearer $token").build()
            Net.http.newCall(request).execute().use { if (it.isSuccessful) JSONObject(it.body!!.string()) else null }
        }

        /** The bytes [productId]'s files take, from its manifest; null without a session or a manifest. */
        suspend fun fetchDownloadSize(productId: String): Long? =
            api("manifest/${URLEncoder.encode(productId, "UTF-8")}")?.getJSONArray("files")?.let { files -> (0 until files.length()).sumOf { files.getJSONObject(it).getLong("size") } }

        fun getDownloadInfo(appId: Int): DownloadInfo? = instance?.amazonDownloadManager?.getDownloadInfo(appId)

        /** Starts [game]'s download into its folder under [AmazonConstants.defaultAmazonGamesPath]; nothing without a session. */
        fun downloadGame(context: Context, game: AmazonGame) {
            val service = instance ?: return
            val token = accessToken ?: return
            val dir = File(AmazonConstants.defaultAmazonGamesPath(context), game.title.replace(Regex("[\\\\/:*?\"<>|]"), "_"))
            service.amazonDownloadManager.start(context, game, dir, PrefManager.amazonApiBaseUrl, token)
        }

        /** Deletes [appId]'s files and records it uninstalled. */
        suspend fun uninstall(appId: Int) {
            val service = instance ?: return
            val game = service.amazonManager.getGameByAppId(appId) ?: return
            withContext(Dispatchers.IO) { File(game.installPath).takeIf { game.installPath.isNotEmpty() }?.deleteRecursively() }
            service.amazonManager.setInstalled(game.productId, null)
        }
    }

}
