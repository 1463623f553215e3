/*
 * Runs one Workshop item's HTTP download while holding a permit from a shared semaphore, then
 * marks the item complete and reports progress. Byte progress for all items is pooled in a shared
 * map and summed against a fixed total. Completion is counted in a shared counter, and the preview
 * image is fetched after the permit is released. Returns false for failures, and rethrows only a
 * cancellation caused by the scope itself.
 */
package app.jalmetra.workshop

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import timber.log.Timber

/**
 * Downloads a single Workshop item via HTTP.
 */
class WorkshopItemDownloader(
    private val workshopContentDir: File,
    private val item: WorkshopItem,
    private val downloadSemaphore: Semaphore,
    private val completedCount: AtomicInteger,
    private val totalItems: Int,
    private val onItemProgress: (Int, Int, String) -> Unit,
    private val bytesDownloadedMap: ConcurrentHashMap<Long, Long>,
    private val onBytesProgress: (Long, Long) -> Unit,
    private val fixedTotalBytes: Long,
) {
    suspend fun download(scope: CoroutineScope): Boolean {
        val itemDir = File(workshopContentDir, item.publishedFileId.toString())
        val completedMarker = File(itemDir, ".workshop_complete")

        return try {
            downloadSemaphore.withPermit {
                // Throws if the scope was cancelled while this coroutine waited for a permit.
                scope.ensureActive()

                Timber.tag("WorkshopManager").i("Downloading Workshop item (HTTP): '${item.title}' (${item.publishedFileId})")

                // Deleting the marker first means an interrupted download leaves no marker behind.
                completedMarker.delete()
                // Resets this item's entry so stale bytes from an earlier attempt are not counted.
                bytesDownloadedMap[item.publishedFileId] = 0L

                WorkshopManager.downloadViaHttp(
                    item,
                    itemDir.absolutePath,
                    { downloadedInFile, _ ->
                        bytesDownloadedMap[item.publishedFileId] = downloadedInFile
                        // Sums every item's bytes, so items at 300 and 500 report 800 against
                        // fixedTotalBytes.
                        val aggregate = bytesDownloadedMap.values.sum()
                        onBytesProgress(aggregate, fixedTotalBytes)
                    },
                )

                itemDir.mkdirs()
                completedMarker.writeText(item.timeUpdated.toString())
            }

            // Counted only after the marker write succeeds.
            val done = completedCount.incrementAndGet()
            Timber.tag("WorkshopManager").i("Workshop item $done/$totalItems completed: '${item.title}'")
            onItemProgress(done, totalItems, item.title)

            // Runs without the permit, and any exception from it reaches the catch below.
            WorkshopManager.downloadPreviewImage(item, itemDir)

            true
        } catch (e: CancellationException) {
            // An inactive scope means outside cancellation, which is rethrown.
            if (!scope.isActive) {
                Timber.tag("WorkshopManager").w("[DL] HTTP download cancelled by user: '${item.title}'")
                throw e
            } else {
                Timber.tag("WorkshopManager").e(e, "[DL] HTTP download internally cancelled: '${item.title}'")
                false
            }
        } catch (e: Exception) {
            Timber.tag("WorkshopManager").e(e, "Failed to download Workshop item '${item.title}' (${item.publishedFileId}), skipping")
            false
        }
    }
}
