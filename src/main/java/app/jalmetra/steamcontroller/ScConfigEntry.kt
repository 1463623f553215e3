package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/** Row in the config library: id, name and source kind. */
@Serializable
data class ScConfigEntry(val id: String, val name: String, val kind: ScConfigKind)
