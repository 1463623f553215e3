package app.jalmetra.data

import kotlinx.serialization.Serializable

/**
 * A store game recommended to the user (the home screen's daily pick): what the hero shows of it
 * and the store page its button opens. [rating] is 0..100, or null when the store has none.
 */
@Serializable
data class RecommendedGame(
    val productId: String,
    val title: String,
    val storeUrl: String,
    val imageUrl: String = "",
    val summary: String? = null,
    val rating: Int? = null,
    val developers: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val screenshots: List<String> = emptyList(),
)
