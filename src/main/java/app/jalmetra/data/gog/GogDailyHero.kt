package app.jalmetra.data.gog

import android.content.Context
import app.jalmetra.data.RecommendedGame

// Picks the home-screen "daily pick" from the ranked GOG recommendations: the top 10 cards form
// the pool, and the day seed chooses a slot in it so the hero rotates daily.
internal suspend fun gogDailyHero(
    context: Context,
    owned: List<OwnedGameRef>,
    userId: String,
    daySeed: Long,
): RecommendedGame? {
    val ranked = GogRecommendationsRepository.getRecommendations(context, owned, userId, daySeed)
    // An empty ranking returns null here, which also keeps the modulo below from dividing by zero.
    if (ranked.isEmpty()) return null
    // Top-10 window, then the per-day slot within it.
    val window = ranked.take(10)
    // floorMod keeps the slot non-negative for negative seeds, e.g. seed -3 over 10 cards gives 7.
    val idx = Math.floorMod(daySeed, window.size.toLong()).toInt()
    return GogRecommendationsRepository.getRecommendedGame(window[idx].productId.toString())
}
