/*
 * Orders aggregates by score, highest first, by passing b before a to compareValues.
 */
package app.jalmetra.data.gog

class GogScoreComparator<T> : java.util.Comparator<GogRecommendationsRepository.Aggregate> {
    override fun compare(a: GogRecommendationsRepository.Aggregate, b: GogRecommendationsRepository.Aggregate) =
        compareValues(b.score, a.score)
}
