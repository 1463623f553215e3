package app.jalmetra.data

import kotlinx.serialization.Serializable

/** One Steam Cloud file of an app: where it lives, its name, time, size and hash. */
@Serializable
data class UserFileInfo(
    val root: String,
    val path: String,
    val filename: String,
    val timestamp: Long,
    val length: Long,
    val sha: String,
)
