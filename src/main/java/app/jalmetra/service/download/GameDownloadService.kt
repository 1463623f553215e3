package app.jalmetra.service.download

import android.content.Context
import app.jalmetra.PluviaApp
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.data.AppInfo
import app.jalmetra.data.DepotInfo
import app.jalmetra.data.DownloadInfo
import app.jalmetra.events.AndroidEvent
import app.jalmetra.service.DownloadService
import app.jalmetra.service.SteamService
import app.jalmetra.ui.util.SnackbarManager
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.CDNAuthToken
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import `in`.dragonbra.javasteam.types.KeyValue
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

/**
 * Picks the manifest request code from the (candidate, code) pairs looked up so far, in order.
 *
 * - Returns the first code that is present and non-zero.
 * - If there is none, returns 0 when every answer is exactly 0.
 * - Otherwise (no answers, or some answer missing) returns null.
 */
fun pickManifestRequestCode(answers: List<Pair<Int, Long?>>): Long? {
    // A null answer counts as no data.
    val withData = answers.filter { (it.second ?: 0L) != 0L }
    if (withData.isNotEmpty()) return withData.first().second
    // all() holds for an empty list, so the emptiness check keeps no answers at null; one null
    // answer also blocks 0.
    if (answers.isNotEmpty() && answers.all { it.second == 0L }) return 0L
    return null
}

/**
 * Looks up the candidates in order and stops at the first one that yields a non-zero code,
 * returning that code together with the candidate it came from. If no candidate yields one,
 * returns the picked code over all answers with no source candidate.
 */
suspend fun firstManifestRequestCode(
    candidates: List<Int>,
    lookup: suspend (Int) -> Long?,
): ManifestRequestCode {
    val answers = mutableListOf<Pair<Int, Long?>>()
    for (candidate in candidates) {
        val raw = lookup(candidate)
        answers += candidate to raw
        // Earlier answers held no non-zero code, so any non-zero pick here is this candidate's.
        val picked = pickManifestRequestCode(answers)
        if (picked != null && picked != 0L) {
            return ManifestRequestCode(picked, candidate)
        }
    }
    return ManifestRequestCode(pickManifestRequestCode(answers), null)
}

/**
 * Steam games' downloads: each takes the app's depots for this device (the OS and language it plays,
 * [selectDepots]) from the session's fresh app info, their manifests' request codes, then hands them
 * to the native downloader ([NativeSteamDownload]), which fetches, checks and writes the files. The
 * install record and the installed manifests (Steam's `appmanifest_<app>.acf`) follow.
 */
object GameDownloadService {
    class DownloadFailedException(message: String) : Exception(message)

    /** A depot's manifest for the branch and its request code; [upToDate] when the install holds that manifest already. */
    data class DepotResolution(val depotId: Int, val manifestId: Long, val requestCode: Long, val upToDate: Boolean)

    private val downloads = ConcurrentHashMap<Int, DownloadInfo>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The running download of [appId], or null. */
    fun getDownloadInfo(appId: Int): DownloadInfo? = downloads[appId]

    /** The depots this device takes: Windows (or any OS), in English (or any language). */
    fun selectDepots(depots: List<DepotInfo>): List<DepotInfo> = depots.filter { depot ->
        (depot.osList.isEmpty() || "windows" in depot.osList.split(',')) && (depot.language.isEmpty() || depot.language == "english")
    }

    /** Where the manifests installed of [appId] are kept, as Steam keeps them. */
    private fun appManifest(context: Context, appId: Int) = File(context.filesDir, "Steam/steamapps/appmanifest_$appId.acf")

    /** The manifest installed of each depot of [appId]; none before its first install. */
    fun installedGids(context: Context, appId: Int): Map<Int, ULong> =
        appManifest(context, appId).takeIf { it.isFile }?.let { KeyValue.loadAsText(it.path) }?.get("InstalledDepots")?.children.orEmpty()
            .associate { it.name.toInt() to it["manifest"].asLong().toULong() }

    /**
     * [depot]'s manifest for [branch], with its request code unless [mode] is an update and the
     * install has that manifest already. No depot here needs a decryption key ([steamApps]) or a
     * branch password.
     */
    suspend fun resolveDepotForDownload(
        steamApps: SteamApps,
        steamContent: SteamContent,
        appId: Int,
        depotId: Int,
        depot: DepotInfo,
        branch: String,
        branchPassword: String,
        mode: SteamDownloadMode,
        installedGids: Map<Int, ULong>,
        parentScope: CoroutineScope,
    ): DepotResolution {
        val manifestId = depot.manifests[branch] ?: throw DownloadFailedException("Depot $depotId has no manifest for $branch")
        val upToDate = mode == SteamDownloadMode.UPDATE && installedGids[depotId] == manifestId.toULong()
        val code = if (upToDate) 0L else fetchManifestRequestCode(steamContent, depotId, appId, manifestId, branch, parentScope)
        return DepotResolution(depotId, manifestId, code, upToDate)
    }

    /** The request code of [depotId]'s [manifestId], asked through [appId]; throws without a session or a code. */
    suspend fun fetchManifestRequestCode(
        steamContent: SteamContent?,
        depotId: Int,
        appId: Int,
        manifestId: Long,
        branch: String,
        parentScope: CoroutineScope,
    ): Long {
        val content = steamContent ?: throw DownloadFailedException("No Steam session")
        val picked = firstManifestRequestCode(listOf(appId)) {
            runCatching { content.getManifestRequestCode(depotId, it, manifestId, branch, parentScope).await() }.getOrNull()
        }
        return picked.code ?: throw DownloadFailedException("No manifest request code for depot $depotId")
    }

    /** Starts [appId]'s download in [mode], or returns the one running. */
    @Synchronized
    fun start(context: Context, appId: Int, mode: SteamDownloadMode): DownloadInfo {
        downloads[appId]?.takeIf { it.isActive }?.let { return it }
        val info = DownloadInfo(appId)
        downloads[appId] = info
        info.job = scope.launch {
            runCatching { download(context, appId, mode, info) }
                .onSuccess {
                    DownloadService.invalidateCache()
                    PluviaApp.events.emit(AndroidEvent.LibraryInstallStatusChanged(appId))
                }.onFailure {
                    if (it !is CancellationException) {
                        Timber.tag("GameDownloadService").e(it, "Steam download of $appId failed")
                        SnackbarManager.show(context.getString(R.string.contents_install_failed, it.message.orEmpty()))
                        SteamService.instance?.downloadingAppInfoDao?.deleteApp(appId)
                    }
                }
            downloads.remove(appId, info)
            PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, false))
        }
        PluviaApp.events.emit(AndroidEvent.DownloadStatusChanged(appId, true))
        return info
    }

    private suspend fun download(context: Context, appId: Int, mode: SteamDownloadMode, info: DownloadInfo) = coroutineScope {
        val service = SteamService.instance ?: throw DownloadFailedException("The Steam service is not running")
        val appInfo = SteamService.fetchAppInfo(appId) ?: throw DownloadFailedException("No app info for $appId")
        // The branch the download was asked for ([SteamService.downloadApp] records it).
        val branch = service.downloadingAppInfoDao.getDownloadingApp(appId)?.branch ?: "public"
        val steamContent = SteamContent(PrefManager.steamApiBaseUrl)
        val selected = selectDepots(SteamService.depotsOf(appInfo)).associateBy { it.depotId }
        val depots = resolveSelectedDepots(selected, SteamApps(), steamContent, appId, branch, "", mode, installedGids(context, appId), this)
        val dir = File(SteamService.getAppDirPath(appId)).apply { mkdirs() }
        val delegate = object : NativeSteamDownloadListener {
            override fun onProgress(depotId: Int, depotDone: Long, depotTotal: Long, depotsDone: Int, depotsTotal: Int, verifying: Boolean) =
                info.setProgress((depotsDone + depotDone.toFloat() / depotTotal.coerceAtLeast(1)) / depotsTotal)

            override fun refreshManifestRequestCode(depotId: Int, manifestId: Long): Long =
                runBlocking { resolveManifestCode(steamContent, depotId, appId, manifestId, branch, this@coroutineScope) }

            override fun getCdnAuthToken(depotId: Int, host: String): String =
                runBlocking { this@coroutineScope.fetchCdnAuthToken(steamContent, appId, depotId, host).token }

            override fun onComplete(success: Boolean, error: String?, bytesWritten: Long, depotsCompleted: Int, depotsSkipped: Int) = Unit
        }
        val handle = Ref.LongRef()
        suspendCancellableCoroutine { cont ->
            cont.invokeOnCancellation(NativeDownloadCancellation(handle))
            handle.element = NativeSteamDownload.start(
                dir.path, PrefManager.steamApiBaseUrl,
                depots.filterNot { it.upToDate }.map { NativeSteamDownload.Depot(it.depotId, it.manifestId, it.requestCode) },
                CompletionListener(delegate, appId, cont),
            )
        }
        KeyValue("AppState").apply {
            children += KeyValue("appid", appId.toString())
            children += KeyValue("InstalledDepots").apply {
                depots.forEach { depot -> children += KeyValue(depot.depotId.toString()).apply { children += KeyValue("manifest", depot.manifestId.toString()) } }
            }
        }.saveToFile(appManifest(context, appId).apply { parentFile?.mkdirs() }, false)
        val record = service.appInfoDao.get(appId)
        service.appInfoDao.insert((record ?: AppInfo(appId)).copy(isDownloaded = true, downloadedDepots = depots.map { it.depotId }, branch = branch))
        service.downloadingAppInfoDao.deleteApp(appId)
    }

    /** Starts the first download the database still lists (one the app's end or a removal left waiting) that isn't running. */
    fun resumeNextDownload(context: Context) {
        val service = SteamService.instance ?: return
        scope.launch {
            val next = service.downloadingAppInfoDao.getAll().firstOrNull { downloads[it.appId]?.isActive != true } ?: return@launch
            start(context, next.appId, SteamService.resumeModeFor(next.appId))
        }
    }

    /** Stops [appId]'s download and forgets it (its files stay, so its install goes on from them), then starts the next waiting one. */
    suspend fun removeDownload(context: Context, appId: Int) {
        downloads.remove(appId)?.cancel()
        SteamService.instance?.downloadingAppInfoDao?.deleteApp(appId)
        resumeAfterRemoveDownload(context)
    }

    /** Forgets [appId]'s install and its manifests; the files go too when they are in the app's own Steam folder (an imported folder is the user's). */
    suspend fun uninstall(context: Context, appId: Int) {
        val dao = SteamService.instance?.appInfoDao ?: return
        if (dao.get(appId)?.customInstallPath.isNullOrEmpty()) File(SteamService.getAppDirPath(appId)).deleteRecursively()
        appManifest(context, appId).delete()
        dao.deleteApp(appId)
    }
}

/**
 * Runs the request in the receiver scope and suspends until the token arrives.
 */
private suspend fun CoroutineScope.fetchCdnAuthToken(
    steamContent: SteamContent,
    owningAppId: Int,
    depotId: Int,
    host: String,
): CDNAuthToken = steamContent.getCDNAuthToken(owningAppId, depotId, host, this).await()

/**
 * Forwards every callback to delegate except onComplete, which resumes cont instead.
 */
private class CompletionListener(
    private val delegate: NativeSteamDownloadListener,
    private val appId: Int,
    private val cont: CancellableContinuation<Unit>,
) : NativeSteamDownloadListener {
    override fun getCdnAuthToken(depotId: Int, host: String): String? =
        delegate.getCdnAuthToken(depotId, host)

    override fun onProgress(
        depotId: Int,
        depotDone: Long,
        depotTotal: Long,
        depotsDone: Int,
        depotsTotal: Int,
        verifying: Boolean,
    ) = delegate.onProgress(depotId, depotDone, depotTotal, depotsDone, depotsTotal, verifying)

    override fun onComplete(
        success: Boolean,
        error: String?,
        bytesWritten: Long,
        depotsCompleted: Int,
        depotsSkipped: Int,
    ) {
        if (success) {
            Timber.tag("GameDownloadService").i("Steam download for app $appId complete: $bytesWritten bytes, $depotsCompleted depots completed, $depotsSkipped skipped")
            // The continuation may already be cancelled or resumed, and resuming it twice throws
            // IllegalStateException.
            if (cont.isActive) cont.resume(Unit)
        } else if (cont.isActive) {
            // An empty (or null) native error is replaced so the exception always carries a message.
            cont.resumeWithException(GameDownloadService.DownloadFailedException(error.orEmpty().ifEmpty { "download failed" }))
        }
    }

    override fun onVerifying(path: String, current: Int, total: Int) =
        delegate.onVerifying(path, current, total)

    override fun refreshManifestRequestCode(depotId: Int, manifestId: Long): Long =
        delegate.refreshManifestRequestCode(depotId, manifestId)
}

private class NativeDownloadCancellation(
    private val handle: Ref.LongRef,
) : (Throwable?) -> Unit {
    override fun invoke(it: Throwable?) {
        // Reads handle.element only when invoked, so a handle set after construction is still
        // cancelled.
        NativeSteamDownload.cancel(handle.element)
    }
}

/**
 * After a download is removed, start the next queued download.
 */
private fun resumeAfterRemoveDownload(context: Context) {
    // Passes the application context rather than the caller's context, which may be short-lived.
    GameDownloadService.resumeNextDownload(context.applicationContext)
}

/**
 * Forwards its arguments unchanged to GameDownloadService.fetchManifestRequestCode; a null
 * steamContent is passed through as is.
 */
private suspend fun resolveManifestCode(
    steamContent: SteamContent?,
    depotId: Int,
    appId: Int,
    manifestId: Long,
    branch: String,
    parentScope: CoroutineScope,
): Long = GameDownloadService.fetchManifestRequestCode(
    steamContent,
    depotId,
    appId,
    manifestId,
    branch,
    parentScope,
)

/**
 * Resolves every selected depot concurrently. The map is sorted first so the list comes back in
 * ascending depot id order, because awaitAll keeps input order. An empty map yields an empty list.
 */
private suspend fun CoroutineScope.resolveSelectedDepots(
    selectedDepots: Map<Int, DepotInfo>,
    steamApps: SteamApps,
    steamContent: SteamContent,
    appId: Int,
    branch: String,
    branchPassword: String,
    mode: SteamDownloadMode,
    installedGids: Map<Int, ULong>,
    parentScope: CoroutineScope,
): List<GameDownloadService.DepotResolution> = selectedDepots.toSortedMap().map { (depotId, depot) ->
    async {
        GameDownloadService.resolveDepotForDownload(
            steamApps = steamApps,
            steamContent = steamContent,
            appId = appId,
            depotId = depotId,
            depot = depot,
            branch = branch,
            branchPassword = branchPassword,
            mode = mode,
            installedGids = installedGids,
            parentScope = parentScope,
        )
    }
}.awaitAll()
