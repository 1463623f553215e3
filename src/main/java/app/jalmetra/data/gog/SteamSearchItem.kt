package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

/** A single result from the Steam store search. */
@Serializable
data class SteamSearchItem(
    val id: Long = 0,
    val name: String = "",
)
