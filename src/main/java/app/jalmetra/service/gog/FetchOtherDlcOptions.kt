/*
 * Builds one GogDlcOption per entry of the product-id-to-title map by fetching each DLC's
 * downloads concurrently, with the shared semaphore limiting how many calls run at once. Because
 * map and awaitAll keep list order, the results follow the map's insertion order.
 */
package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.service.gog.api.GOGApiClient
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import timber.log.Timber

/**
 * Fills [GogDlcOption]s for DLC without a depot. Per-DLC API calls run in parallel,
 * bounded by [requests]. [onDisk] holds the installed DLC product ids;
 * [language] is already resolved.
 */
internal suspend fun GOGDownloadManager.fetchOtherDlcOptions(
    withoutDepots: LinkedHashMap<String, String>,
    requests: Semaphore,
    onDisk: Set<String>,
    context: Context,
    language: String,
): List<GogDlcOption> = coroutineScope {
    withoutDepots.map { (productId, listTitle) ->
        async {
            // A failed fetch is logged and turned into null instead of throwing, so the sibling
            // coroutines keep running and this DLC still gets an option.
            val dlInfo = requests.withPermit { GOGApiClient.getProductDownloads(context, productId) }
                .onFailure { Timber.tag("GOG").w(it, "Failed to fetch downloads of DLC $productId") }
                .getOrNull()
            val resolution = dlInfo?.let { GOGBonusDlcInstaller.resolve(it, language) }
            // A blank list title, such as "  ", is replaced by the title looked up for the product
            // id.
            val displayTitle = listTitle.ifBlank { dlcTitleFromDb(productId) }
            // Without a resolution, the size is 0 and the kind falls back to UNKNOWN.
            val diskSize = resolution?.downloadSize ?: 0L
            GogDlcOption(
                productId,
                displayTitle,
                diskSize,
                0L,
                productId in onDisk,
                resolution?.kind ?: GogDlcKind.UNKNOWN,
            )
        }
    }.awaitAll()
}
