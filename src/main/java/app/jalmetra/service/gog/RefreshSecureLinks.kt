/*
 * Fetches a fresh secure link for each product in the shared context, ranks each product's base
 * URLs with a HEAD probe, and gives the per-product ranked lists to the manager's parser to build
 * chunk URL candidates for the given chunk hashes. The outcome is one Result: a failed link
 * request ends the run with that failure, and other exceptions are logged and wrapped.
 */
package app.jalmetra.service.gog

import app.jalmetra.utils.CdnRankingUtils
import app.jalmetra.utils.Net
import kotlin.coroutines.cancellation.CancellationException
import timber.log.Timber

/**
 * Refreshes secure links for every product in the context and rebuilds the
 * chunk URL candidates from the newly ranked base URLs.
 */
class RefreshSecureLinks(
    private val context: GOGDownloadManager.SecureLinkContext,
    private val manager: GOGDownloadManager,
    private val chunkHashes: List<String>,
) {
    suspend operator fun invoke(): Result<Map<String, List<String>>> {
        return try {
            // Refresh secure links for all products
            val productUrlMap = mutableMapOf<String, List<String>>()

            for (productId in context.productIds) {
                val secureLinkResult = manager.apiClient.getSecureLink(
                    gameId = productId,
                    path = "/",
                    generation = context.generation,
                )

                // Stops at the first failing product, so later products are never requested and no
                // partial map is returned.
                if (secureLinkResult.isFailure) {
                    return Result.failure(
                        secureLinkResult.exceptionOrNull()
                            ?: Exception("Failed to refresh secure links for product $productId")
                    )
                }

                val secureLink = secureLinkResult.getOrThrow()
                val baseUrls = secureLink.urls
                val rankedBaseUrls = CdnRankingUtils.rankBaseUrlsByHeadProbe(
                    baseUrls,
                    Net.http,
                    "GOG Galaxy",
                )
                // Keyed by product id, so a repeated id overwrites its earlier ranking.
                productUrlMap[productId] = rankedBaseUrls
            }

            Timber.tag("GOG").d("Refreshed secure links for ${productUrlMap.size} product(s)")

            val chunkUrls = manager.parser.buildChunkUrlCandidatesWithProducts(
                chunkHashes = chunkHashes,
                chunkToProductMap = context.chunkToProductMap,
                productUrlMap = productUrlMap
            )

            Result.success(chunkUrls)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Timber.tag("GOG").e(error, "Failed to refresh secure links")
            Result.failure(error)
        }
    }
}
