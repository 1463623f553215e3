/*
 * One inspected import source. directoryCount stays 0 unless the folder inspection sets it.
 */
package app.jalmetra.mods

import android.net.Uri

data class LocalModSourceSelection(
    val type: LocalModSourceType,
    val uris: List<Uri>,
    val displayName: String,
    val sizeBytes: Long,
    val fileCount: Int,
    val directoryCount: Int = 0,
)
