package app.jalmetra.data

import androidx.room.Entity

/** A Steam beta branch unlocked with its password. */
@Entity(tableName = "steam_unlocked_branch", primaryKeys = ["appId", "branchName"])
data class SteamUnlockedBranch(
    val appId: Int,
    val branchName: String,
    val password: String,
)
