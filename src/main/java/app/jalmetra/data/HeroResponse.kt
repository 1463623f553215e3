package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * Combined response holding one recommendation, featured items
 * (`featured` / `featuredList`), and boot ads (`bootAd` / `bootAds`).
 */
@Serializable
data class HeroResponse(
    val recommendation: RecommendedGame? = null,
    val featured: FeaturedItem? = null,
    val featuredList: List<FeaturedItem> = emptyList(),
    val bootAd: BootAdItem? = null,
    val bootAds: List<BootAdItem> = emptyList(),
)
