/*
 * Kotlinx-serializable value for one featured action; decoding needs only type and url, and every
 * other field falls back to its default.
 */
package app.jalmetra.data

import kotlinx.serialization.Serializable

@Serializable
data class FeaturedAction(
    val type: String,
    val url: String,
    val appId: Int? = null,
    val store: String? = null,
    val style: String? = null,
    val label: Map<String, String> = emptyMap(),
)
