/*
 * Serializable holder for an optional background image string, which stays null when absent.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

@Serializable
data class GogProductImages(
    val background: String? = null,
)
