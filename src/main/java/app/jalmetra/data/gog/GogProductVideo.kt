/*
 * Serializable holder for a video's video_url, which defaults to empty when the key is missing.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GogProductVideo(
    @SerialName("video_url")
    val videoUrl: String = "",
)
