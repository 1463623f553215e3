package app.jalmetra.ui.model

/**
 * Pure display decisions for the library screen.
 */
object LibraryLoadPolicy {
    /** True only when no library items have been shown yet. */
    fun showLoading(shownItemCount: Int): Boolean = shownItemCount == 0

    /**
     * Resolves featured-game vs recommendation slots for the library header.
     *
     * Behavior:
     * - Fresh pipeline: keeps [freshFeatured]; the fresh recommendation is only
     *   surfaced when there is no featured game.
     * - Cache path: prefers [cachedFeatured]; otherwise falls back to
     *   [cachedRecommendation].
     */
    fun <F, R> heroSlot(
        freshResolved: Boolean,
        freshFeatured: F?,
        freshRecommendation: R?,
        cachedFeatured: F?,
        cachedRecommendation: R?,
    ): Pair<F?, R?> = when {
        // Once fresh data has resolved, the cache is ignored, even when both fresh values are
        // null. A featured game always clears the recommendation, so the header never gets both.
        freshResolved -> freshFeatured to if (freshFeatured != null) null else freshRecommendation
        // Both cached values present gives (cachedFeatured, null), so the cached recommendation is
        // used only when no featured game is cached.
        cachedFeatured != null -> cachedFeatured to null
        else -> null to cachedRecommendation
    }

    /**
     * Whether the home header should surface the community-recommendations teaser for
     * the current day. True only when:
     * - No featured game is being rendered,
     * - Recommendations are enabled,
     * - The disclosure hasn't been shown yet, and
     * - The teaser was never dismissed, was dismissed on [daySeed] itself, or
     *   [daySeed] is a multiple of 3.
     */
    fun isTeaserDay(
        hasFeatured: Boolean,
        showRecommendations: Boolean,
        disclosureShown: Boolean,
        dismissedDay: Long,
        daySeed: Long,
    ): Boolean = !hasFeatured &&
            showRecommendations &&
            !disclosureShown &&
            (dismissedDay == 0L || dismissedDay == daySeed || (daySeed % 3 == 0L))
}
