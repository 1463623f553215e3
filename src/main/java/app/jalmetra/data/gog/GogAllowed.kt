/*
 * Returns one set of non-adult product ids for each chunk of the ranked cards, in chunk order.
 */
package app.jalmetra.data.gog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Chunked adult-flag lookup: 48 ids per request, launched concurrently.
internal suspend fun gogAllowed(ranked: List<GogRecCard>): List<Set<Long>> =
    coroutineScope {
        // With 100 cards, the chunks hold 48, 48 and 4 ids, which gives three sets.
        ranked
            .map { it.productId }
            .chunked(48)
            .map { chunk -> async { GogRecommendationsRepository.fetchNonAdultIds(chunk) } }
            .awaitAll()
    }
