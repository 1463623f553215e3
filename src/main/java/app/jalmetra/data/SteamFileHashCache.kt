package app.jalmetra.data

import androidx.room.Entity

/** The SHA-1 of an installed Steam file, valid while its size and modification time match. */
@Entity(tableName = "steam_file_hash_cache", primaryKeys = ["appId", "absPath"])
data class SteamFileHashCache(
    val appId: Int,
    val absPath: String,
    val sizeBytes: Long,
    val mtimeMillis: Long,
    val sha: ByteArray,
)
