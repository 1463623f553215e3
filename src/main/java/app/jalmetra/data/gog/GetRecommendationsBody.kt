package app.jalmetra.data.gog

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun getRecommendationsBody(
    forceRefresh: Boolean,
    context: Context,
    owned: List<OwnedGameRef>,
    daySeed: Long,
    userId: String,
): List<GogRecCard> {
    if (!forceRefresh) {
        // An elapsed time below zero falls outside the range, so a cache stamped in the future is
        // refetched.
        val cached = GogRecommendationsRepository.cache
        // Cached results are reused for the same day seed within 24 hours.
        if (cached != null && GogRecommendationsRepository.cacheDay == daySeed &&
            System.currentTimeMillis() - GogRecommendationsRepository.cacheAt in 0L..86_400_000L
        ) {
            return cached
        }
    }

    // Without the map nothing can be resolved, so the result is empty and the cache is left as is.
    val map = GogMapRepository.getMap(context) ?: return emptyList()

    // Pick the seed games for this day.
    val seeds = GogRecommendationsRepository.selectSeeds(map, owned, daySeed)
    if (seeds.isEmpty()) return emptyList()

    // Exclude owned games (by GOG id and by normalized title).
    val ownedIds = owned.mapNotNull { GogRecommendationsRepository.resolveGogId(map, it) }.toHashSet()
    val ownedTitles = owned.asSequence()
        .map { GogMapRepository.normalizeTitle(it.name) }
        .filter { !it.isBlank() }
        .toHashSet()

    // Fetch suggestions for each seed concurrently.
    val perSeed: List<Pair<GogRecommendationsRepository.Seed, List<GogRecProduct>>> = coroutineScope {
        seeds.map { seed ->
            async { seed to GogRecommendationsRepository.fetchSuggestions(seed, userId) }
        }.awaitAll()
    }

    // Aggregate scores across seeds.
    val agg = HashMap<Long, GogRecommendationsRepository.Aggregate>()
    for ((seed, products) in perSeed) {
        for (p in products) {
            val d = p.details ?: continue
            if (!d.isAvailable || d.storeUrl.isBlank()) continue
            // Owned ids are compared as text, so the numeric id is converted first.
            if (p.productId.toString() in ownedIds) continue
            if (GogMapRepository.normalizeTitle(d.title) in ownedTitles) continue
            // The first product seen for an id supplies the card data.
            val a = agg.getOrPut(p.productId) { GogRecommendationsRepository.Aggregate(p) }
            // For example, weight 2 × rating 4 plus weight 1 × rating 3 gives a score of 11.
            a.score += seed.weight * p.rating
            if (seed.name !in a.seeds) a.seeds[seed.name] = seed.iconUrl
        }
    }

    // Sorting comes before the cap, so only the 200 best scores go to the checks.
    val ranked = agg.values.sortedByDescending { it.score }.map { it.toCard() }.take(200)

    // Sets of allowed product ids; a null entry means that check failed.
    val allowed: List<Set<Long>?> = coroutineScope {
        GogRecommendationsRepository.fetchAllowedIds(ranked)
    }

    // A card is kept if any successful check lists it. Failed checks are skipped, so if all fail
    // the list is empty.
    val cards = ranked.filter { card -> allowed.any { it != null && card.productId in it } }

    // Only cache when every check succeeded.
    if (allowed.all { it != null }) {
        // A partial result is still returned but not cached, so the next call tries again.
        GogRecommendationsRepository.cache = cards
        GogRecommendationsRepository.cacheAt = System.currentTimeMillis()
        GogRecommendationsRepository.cacheDay = daySeed
    }
    return cards
}
