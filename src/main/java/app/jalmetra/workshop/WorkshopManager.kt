package app.jalmetra.workshop

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.service.SteamService
import app.jalmetra.utils.Net
import `in`.dragonbra.javasteam.depotdownloader.DepotDownloader
import `in`.dragonbra.javasteam.rpc.service.PublishedFile
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import timber.log.Timber

/**
 * A Steam game's Workshop items: the account's subscriptions (a page at a time, through Steam's
 * published-file service), and the enabled ones downloaded into the game's Workshop folder (a file
 * over HTTP, a manifest of the game's Workshop depot through the depot downloader), one folder per
 * item, as Steam lays it out (`steamapps/workshop/content/<app>/<item>`).
 */
object WorkshopManager {
    data class SubscribedFilesPage(val items: List<WorkshopItem>, val total: Int)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The enabled ids as the app's row keeps them (comma-separated); none for a blank row. */
    fun parseEnabledIds(raw: String?): Set<Long> = raw.orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()

    /** Where [appId]'s Workshop items go. */
    fun contentDir(context: Context, appId: Int): File = File(context.filesDir, "Steam/steamapps/workshop/content/$appId")

    /** Every item the account subscribes to in [appId]; null without a session or when a page fails. */
    suspend fun fetchSubscribedItems(appId: Int): List<WorkshopItem>? {
        val steamId = SteamService.userSteamId ?: return null
        val service = PublishedFile(PrefManager.steamApiBaseUrl)
        val items = mutableListOf<WorkshopItem>()
        var page = 1
        while (true) {
            val result = fetchSubscribedFilesViaRpc(appId, page++, steamId, service) ?: return null
            items += result.items
            if (result.items.isEmpty() || items.size >= result.total) return items
        }
    }

    /** Fetches [url] into [target] (through a part file), reporting the share done. */
    private suspend fun fetch(url: String, target: File, onProgress: (Float) -> Unit = {}) {
        val part = File(target.path + ".part")
        val result = SupportApi.downloadSigned(url, part, Long.MAX_VALUE, Net.http, onProgress)
        if (result !is ApiResult.Success || !part.also { target.delete() }.renameTo(target)) {
            part.delete()
            throw IOException("Fetching $url failed: $result")
        }
    }

    /** Downloads [item]'s file over HTTP into [dir], under its file name. */
    suspend fun downloadViaHttp(item: WorkshopItem, dir: String, onProgress: (Long, Long) -> Unit) =
        fetch(item.fileUrl, File(dir, item.fileName.substringAfterLast('/').ifEmpty { item.publishedFileId.toString() })) {
            onProgress((it * item.fileSizeBytes).toLong(), item.fileSizeBytes)
        }

    /** Keeps [item]'s preview beside its files (hidden, so the game and the LZMA scan pass it by); none without one. */
    suspend fun downloadPreviewImage(item: WorkshopItem, itemDir: File) {
        if (item.previewUrl.isBlank()) return
        runCatching { fetch(item.previewUrl, File(itemDir, ".preview")) }
    }

    /**
     * Downloads [item], whose content is a manifest of [appId]'s Workshop depot (the app's own id),
     * into its folder under [dir] through the depot downloader, marked complete at its update as an
     * HTTP item is; false when it fails.
     */
    private suspend fun downloadViaDepot(appId: Int, item: WorkshopItem, dir: File): Boolean {
        val itemDir = File(dir, item.publishedFileId.toString())
        val marker = File(itemDir, ".workshop_complete").apply { delete() }
        return try {
            val downloader = DepotDownloader(PrefManager.steamApiBaseUrl)
            downloader.add(appId, appId, item.manifestId, itemDir.path)
            DepotCompletionAwaiter(downloader).awaitCompletion()
            marker.writeText(item.timeUpdated.toString())
            PreviewImageDownloader(item, itemDir).download()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("WorkshopManager").e(e, "Failed to download Workshop item '${item.title}' (${item.publishedFileId}), skipping")
            false
        }
    }

    /**
     * Downloads [enabledIds] of [appId]'s subscribed items that aren't in at their last update, then
     * unpacks the LZMA files among them. The app's row stays marked pending until every one is in,
     * so the game's page goes on with the download when it opens again.
     */
    fun startWorkshopDownload(appId: Int, enabledIds: Set<Long>, context: Context): Job = scope.launch {
        val dao = SteamService.instance?.appDao ?: return@launch
        dao.setWorkshopDownloadPending(appId, true)
        val items = fetchSubscribedItems(appId)?.filter { it.publishedFileId in enabledIds } ?: return@launch
        val dir = contentDir(context, appId)
        val wanted = items.filterNot { File(dir, "${it.publishedFileId}/.workshop_complete").let { marker -> marker.isFile && marker.readText() == it.timeUpdated.toString() } }
        val semaphore = Semaphore(4)
        val done = AtomicInteger()
        val bytes = ConcurrentHashMap<Long, Long>()
        val total = wanted.sumOf { it.fileSizeBytes }
        val downloaded = coroutineScope {
            wanted.map { item ->
                async {
                    if (item.fileUrl.isEmpty() && item.manifestId != 0L) {
                        downloadViaDepot(appId, item, dir)
                    } else {
                        WorkshopItemDownloader(dir, item, semaphore, done, wanted.size, { _, _, _ -> }, bytes, { _, _ -> }, total).download(this)
                    }
                }
            }.awaitAll()
        }
        decompressLzmaFiles(collectLzmaFiles(dir), Semaphore(2), AtomicInteger(), null)
        if (downloaded.all { it }) clearWorkshopDownloadPending(appId)
    }
}
