/*
 * Returns the repository's fetchGamesdbSummary text for the given id, which may be null.
 */
package app.jalmetra.data.gog

suspend fun summaryDFetch(id: Long): String? =
    GogRecommendationsRepository.fetchGamesdbSummary(id)
