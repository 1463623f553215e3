/*
 * Forwards the id to fetchAverageRating and returns its nullable average rating unchanged.
 */
package app.jalmetra.data.gog

suspend fun ratingDFetch(id: Long): GogAverageRating? =
    GogRecommendationsRepository.fetchAverageRating(id)
