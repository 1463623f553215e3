/*
 * Decodes one screenshot's full-size image path from the JSON key path_full.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing path_full key decodes to the empty default rather than failing.
 */
@Serializable
data class SteamScreenshot(
    @SerialName("path_full") val pathFull: String = "",
)
