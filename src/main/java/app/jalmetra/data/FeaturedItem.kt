package app.jalmetra.data

import kotlinx.serialization.Serializable

/** A campaign the backend features on the home screen, with its call-to-action links. */
@Serializable
data class FeaturedItem(
    val campaignId: String = "",
    val actions: List<FeaturedAction> = emptyList(),
)
