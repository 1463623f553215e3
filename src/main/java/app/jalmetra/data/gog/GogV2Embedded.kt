/*
 * Serializable holder for developer and tag references, each an empty list when missing from
 * input.
 */
package app.jalmetra.data.gog

import kotlinx.serialization.Serializable

@Serializable
data class GogV2Embedded(
    val developers: List<GogNamedRef> = emptyList(),
    val tags: List<GogNamedRef> = emptyList()
)
