package app.jalmetra.data.gog

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fans out every strategy for every seed concurrently and awaits all results together.
internal suspend fun gogPerSeed(
    seeds: List<GogRecommendationsRepository.Seed>,
    userId: String,
): List<Pair<GogRecommendationsRepository.Seed, List<GogRecProduct>>> = coroutineScope {
    // Results come grouped by seed, then in STRATEGIES order. One failed fetch cancels the others
    // and the error propagates from coroutineScope.
    seeds.flatMap { seed -> GogRecommendationsRepository.STRATEGIES.map { strategy -> async { Pair(seed, GogRecommendationsRepository.fetchStrategy(strategy, seed.gogId, userId)) } } }.awaitAll()
}
