package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/** Top-level patch registry shape: patch overrides keyed by app id. */
@Serializable
data class PatchRegistry(
    val byAppId: Map<String, PatchOverrides> = emptyMap(),
)
