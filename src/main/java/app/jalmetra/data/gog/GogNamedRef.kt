package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

/** An entry of a GOG v2 product's embedded developers or tags. */
@Serializable
data class GogNamedRef(
    val name: String = ""
)
