/*
 * Serializable game record whose single field maps the "_embedded" key, null when that key is
 * absent.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GogV2Game(
    @SerialName("_embedded")
    val embedded: GogV2Embedded? = null
)
