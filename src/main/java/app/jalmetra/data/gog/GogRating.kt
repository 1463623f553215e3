package app.jalmetra.data.gog

// GOG average rating scaled by 20 to 0..100 and cached; -1 marks a product with no rating.
internal suspend fun gogRating(productId: Long): Int? {
    // A cached -1 means fetched but unrated, so unrated products are not requested again.
    GogRecommendationsRepository.ratingCache[productId]?.let { return if (it == -1) null else it }
    // Example: an average of 4.3 becomes 86.
    val avg = GogRecommendationsRepository.fetchAverageRating(productId)?.let { Math.round(it.value * 20).toInt() }
    GogRecommendationsRepository.ratingCache[productId] = avg ?: -1
    return avg
}
