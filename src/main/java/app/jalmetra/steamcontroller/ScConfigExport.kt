package app.jalmetra.steamcontroller

import kotlinx.serialization.Serializable

/**
 * Exported config bundle. [format] names the file format and [version] the schema version.
 * [payload] holds the config body of the given [kind]; [overlay] is optional extra data
 * stored alongside it.
 */
@Serializable
data class ScConfigExport(
    val format: String,
    val version: Int = 1,
    val name: String,
    val kind: ScConfigKind,
    val payload: String,
    val overlay: String? = null,
)
