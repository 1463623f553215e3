package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

/** Response from the Steam store search. */
@Serializable
data class SteamSearchResponse(
    val items: List<SteamSearchItem> = emptyList(),
)
