/*
 * Forwards the id to fetchV2Game and returns the repository's nullable GogV2Game unchanged.
 */
package app.jalmetra.data.gog

suspend fun v2DFetch(id: Long): GogV2Game? =
    GogRecommendationsRepository.fetchV2Game(id)
