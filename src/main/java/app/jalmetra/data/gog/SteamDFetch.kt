/*
 * Fetches Steam media from the repository, passing the card's title along with the id.
 */
package app.jalmetra.data.gog

suspend fun steamDFetch(
    id: Long,
    card: GogRecCard,
): GogRecommendationsRepository.SteamMedia =
    GogRecommendationsRepository.fetchSteamMedia(id, card.title)
