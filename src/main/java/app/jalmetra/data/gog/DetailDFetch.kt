/*
 * Returns GogRecommendationsRepository's product detail for the given id, or null when that call
 * yields none.
 */
package app.jalmetra.data.gog

suspend fun detailDFetch(id: Long): GogProductDetail? =
    GogRecommendationsRepository.fetchProductDetail(id)
