package app.jalmetra.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.jalmetra.PrefManager
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.api.JalmeTraApi
import app.jalmetra.api.SupportApi
import app.jalmetra.data.AppInfo
import app.jalmetra.data.DepotInfo
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.DownloadingAppInfo
import app.jalmetra.data.SteamApp
import app.jalmetra.data.SteamLicense
import app.jalmetra.db.PluviaDatabase
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao
import app.jalmetra.enums.AppType
import app.jalmetra.optimize.objects
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.SteamDownloadMode
import app.jalmetra.ui.data.Achievement
import app.jalmetra.service.PicsAppInfo.resolveAppKeyValues
import app.jalmetra.ui.util.GameInvite
import app.jalmetra.utils.Net
import dagger.hilt.android.internal.managers.ServiceComponentManager
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.ELicenseType
import `in`.dragonbra.javasteam.enums.EPaymentMethod
import `in`.dragonbra.javasteam.steam.steamclient.SteamClient
import `in`.dragonbra.javasteam.types.KeyValue
import `in`.dragonbra.javasteam.types.SteamID
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.EnumSet
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/** The Steam service: it holds the database and the Steam DAOs while it runs. */
class SteamService : Service() {
    @Inject lateinit var db: PluviaDatabase

    @Inject lateinit var licenseDao: SteamLicenseDao

    @Inject lateinit var appDao: SteamAppDao

    @Inject lateinit var changeNumbersDao: ChangeNumbersDao

    @Inject lateinit var appInfoDao: AppInfoDao

    @Inject lateinit var fileChangeListsDao: FileChangeListsDao

    @Inject lateinit var steamFileHashCacheDao: SteamFileHashCacheDao

    @Inject lateinit var cachedLicenseDao: CachedLicenseDao

    @Inject lateinit var encryptedAppTicketDao: EncryptedAppTicketDao

    @Inject lateinit var downloadingAppInfoDao: DownloadingAppInfoDao

    @Inject lateinit var steamUnlockedBranchDao: SteamUnlockedBranchDao

    /** The Steam session's work, which ends with the service. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        (ServiceComponentManager(this).generatedComponent() as SteamService_GeneratedInjector).injectSteamService(this)
        super.onCreate()
        instance = this
        if (PrefManager.steamApiBaseUrl.isNotBlank()) scope.launch { runCatching { signIn() }.onFailure { Timber.w(it, "Steam sign-in failed") } }
    }

    override fun onDestroy() {
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    /**
     * Signs in to Steam ([SteamLogOn]) and stores what the session hands over: the account's licences,
     * and each licensed app's info from PICS (name, type, branches, save files), so that its games join the library.
     */
    private suspend fun signIn() {
        val session = SteamLogOn.logOn() ?: return
        userSteamId = session.steamId
        PrefManager.steamUserSteamId64 = session.steamId.convertToUInt64()
        refreshToken = session.refreshToken
        val now = Date()
        licenseDao.insertAll(session.licences.map { licence ->
            SteamLicense(
                licence.packageId, 0, now, now, 0, 0, EPaymentMethod.None, EnumSet.noneOf(ELicenseFlags::class.java), "",
                ELicenseType.SinglePurchase, 0, 0L, listOf(session.steamId.accountID.toInt()), 0, licence.appIds, licence.depotIds,
            )
        })
        for (info in SteamLogOn.productInfo(session.licences.flatMap { it.appIds }.distinct())) {
            val appInfo = info.resolveAppKeyValues() ?: continue
            val name = appInfo["common"]["name"].asString() ?: continue
            val type = AppType.entries.firstOrNull { it.name.equals(appInfo["common"]["type"].asString(), ignoreCase = true) } ?: AppType.invalid
            val branches = JSONObject()
            appInfo["depots"]["branches"].children.forEach { branches.put(it.name, JSONObject().put("buildId", it["buildid"].asLong())) }
            appDao.insertIfMissing(info.id, name, type.code)
            // The save files' roots, as SteamSaveTransfer reads them.
            val saveFiles = JSONArray(appInfo["ufs"]["savefiles"].children.map { save ->
                JSONObject().put("root", save["root"].asString()).put("path", save["path"].asString().orEmpty())
                    .put("pattern", save["pattern"].asString() ?: "*").put("recursive", save["recursive"].asBoolean())
            })
            appDao.updateAppInfo(info.id, name, type.code, branches.toString(), saveFiles.toString())
        }
        // A download the app's end interrupted goes on.
        GameDownloadService.resumeNextDownload(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** The Steam connection; null, as the session signs in through [SteamLogOn] rather than a CM connection. */
    var steamClient: SteamClient? = null

    /**
     * The game's encrypted app ticket (Base64), which only a Steam session hands out; null without
     * one (JavaSteam 1.2.0 has no ticket request either).
     */
    fun getEncryptedAppTicketBase64(appId: Int): String? = null

    /** What the app's catalog allows for a Steam title: [PLAY] through this app, or [NONE]. */
    enum class CatalogAccess { PLAY, NONE }

    /** A Steam title as the app's catalog lists it, with the library's record of it ([app]) once there is one. */
    data class CatalogGame(val id: Int, val name: String, val access: CatalogAccess, val app: SteamApp? = null)

    companion object {
        /** The running service, or null. */
        @Volatile
        var instance: SteamService? = null
            private set

        /** True while the service should outlast the app's screens (a debug report being sent); nothing stops it yet. */
        @Volatile
        var keepAlive = false
            private set

        fun setKeepAlive(keep: Boolean) {
            keepAlive = keep
        }

        /** True while the app has sent the user to a system file picker (set before each launch, cleared on its result). */
        @Volatile
        var importing = false

        /** The session's refresh token, with which SteamHost (the Steam client in a container) signs in; null without a session. */
        @Volatile
        var refreshToken: String? = null

        /** The signed-in Steam account (set by the session's sign-in); null while no one is signed in. */
        @Volatile
        var userSteamId: SteamID? = null

        /** The install record of [appId]; null while the service is not running. Blocks on the database. */
        fun getInstalledApp(appId: Int): AppInfo? = runBlocking { instance?.appInfoDao?.getInstalledApp(appId) }

        /** The folder [appId] is installed in: its custom path, else Steam's common folder under the app's files. */
        fun getAppDirPath(appId: Int): String =
            getInstalledApp(appId)?.customInstallPath?.takeIf { it.isNotEmpty() }
                ?: File(instance?.filesDir, "Steam/steamapps/common/${getAppInfoOf(appId)?.name ?: appId}").path

        /** The session's app info of [appId] from PICS, fresh; null without a session or when the account can't see it. */
        suspend fun fetchAppInfo(appId: Int): KeyValue? =
            if (userSteamId == null) null else SteamLogOn.productInfo(listOf(appId)).firstOrNull()?.resolveAppKeyValues()

        /** The depots of [appInfo] that carry manifests. */
        fun depotsOf(appInfo: KeyValue): List<DepotInfo> = appInfo["depots"].children.filter { it.name.toIntOrNull() != null && it["manifests"].children.isNotEmpty() }
            .map { depot ->
                DepotInfo(depot.name.toInt(), depot["manifests"].children.associate { it.name to it["gid"].asLong() },
                    depot["config"]["oslist"].asString().orEmpty(), depot["config"]["language"].asString().orEmpty())
            }

        /** [appId]'s achievements, each with whether the player has it, from the session's user stats; null without a session. */
        suspend fun fetchAchievementsForDisplay(appId: Int): List<Achievement>? =
            if (userSteamId == null) null else runCatching { SteamLogOn.userStats(appId) }.getOrNull()?.map {
                Achievement(it.getString("name"), it.optString("display_name"), it.optString("icon"), it.optString("icon_gray"), it.optBoolean("hidden"), it.optBoolean("unlocked"))
            }

        /** The friend [steamId] (their name, game and lobby); null without a session or when Steam knows none. */
        suspend fun friend(steamId: Long): SteamLogOn.Friend? = if (userSteamId == null) null else runCatching { SteamLogOn.friend(steamId) }.getOrNull()

        /** The friends' invites to play that came since the last call; none without a session. */
        suspend fun gameInvites(): List<GameInvite> =
            if (userSteamId == null) emptyList() else runCatching { SteamLogOn.gameInvites() }.getOrDefault(emptyList()).map(::GameInvite)

        /** Starts (or goes on with) [appId]'s download in [downloadMode]; null while the service is not running. */
        suspend fun downloadApp(appId: Int, downloadMode: SteamDownloadMode = SteamDownloadMode.INSTALL): DownloadInfo? {
            val service = instance ?: return null
            service.downloadingAppInfoDao.insert(DownloadingAppInfo(appId, branch = service.appInfoDao.get(appId)?.branch ?: "public"))
            return GameDownloadService.start(service, appId, downloadMode)
        }

        /** How [appId]'s stopped download goes on: an installed game's as its update, else as its install (which keeps the files already whole). */
        suspend fun resumeModeFor(appId: Int): SteamDownloadMode =
            if (instance?.appInfoDao?.get(appId)?.isDownloaded == true) SteamDownloadMode.UPDATE else SteamDownloadMode.INSTALL

        /** Whether the installed [appId]'s branch has a newer manifest of a depot this device takes than the one installed. */
        suspend fun isUpdatePending(context: Context, appId: Int): Boolean {
            val branch = instance?.appInfoDao?.get(appId)?.takeIf { it.isDownloaded }?.branch ?: return false
            val appInfo = runCatching { fetchAppInfo(appId) }.getOrNull() ?: return false
            val installed = GameDownloadService.installedGids(context, appId)
            return GameDownloadService.selectDepots(depotsOf(appInfo)).any { depot -> depot.manifests[branch]?.let { installed[depot.depotId] != it.toULong() } == true }
        }

        /** What the library knows of [appId] (name, type, branches); null while the service is not running. */
        fun getAppInfoOf(appId: Int): SteamApp? = runBlocking { instance?.appDao?.getApp(appId) }

        /** All the apps this device has install records of; null while the service is not running. */
        suspend fun getAllInstalledApps(): List<AppInfo>? = instance?.appInfoDao?.getAll()

        /** The Steam titles of the app's catalog (its backend, [JalmeTraApi.BASE_URL]). */
        suspend fun catalogGames(): List<CatalogGame> =
            AccountApi.callJson(authorized = false) { it.url("${JalmeTraApi.BASE_URL}/api/catalog/steam") }.getOrThrow()
                .optJSONArray("games").objects().map { o ->
                    CatalogGame(o.getInt("id"), o.optString("name"), if (o.optString("access") == "play") CatalogAccess.PLAY else CatalogAccess.NONE)
                }

        /** Title [id] as the catalog lists it (access [CatalogAccess.NONE] when it doesn't, or can't be reached), with its library record. */
        suspend fun catalogGame(id: Int): CatalogGame {
            val listed = runCatching { catalogGames() }.getOrDefault(emptyList()).firstOrNull { it.id == id }
            return (listed ?: CatalogGame(id, "", CatalogAccess.NONE)).copy(app = instance?.appDao?.getApp(id))
        }

        /**
         * Takes title [id] from the catalog into the library when the catalog lets it play; null when
         * the catalog doesn't list it or the service is not running. Its download, which [context]
         * would start, needs a Steam session, which the tree has no client for.
         */
        suspend fun catalogDownloadGame(context: Context, id: Int): CatalogGame? {
            val listed = runCatching { catalogGames() }.getOrNull()?.firstOrNull { it.id == id } ?: return null
            val steam = instance ?: return null
            if (listed.access == CatalogAccess.PLAY) steam.appDao.insertIfMissing(id, listed.name, AppType.game.code)
            return listed.copy(app = steam.appDao.getApp(id))
        }

        /**
         * Downloads [fileName] from the app's file host into [dest], or from its mirror when the host fails;
         * [onProgress] gets the fraction written. The bytes land in a side file first, so a broken download
         * never stands as [dest]. Throws when neither host serves it.
         */
        suspend fun fetchFileWithFallback(fileName: String, dest: File, context: Context, onProgress: (Float) -> Unit) {
            val part = File(dest.path + ".part")
            for (base in listOf(PrefManager.fileHostBaseUrl, PrefManager.fileHostFallbackUrl)) {
                val url = "${base.trimEnd('/')}/$fileName"
                val result = SupportApi.downloadSigned(url, part, Long.MAX_VALUE, Net.launchDownload, onProgress)
                if (result is ApiResult.Success && part.renameTo(dest)) return
                Timber.w("Fetching %s failed: %s", url, result)
            }
            part.delete()
            throw IOException("Neither the file host nor its mirror served $fileName")
        }
    }
}
