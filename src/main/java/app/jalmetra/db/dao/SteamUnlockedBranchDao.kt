/*
 * Room DAO for unlocked branches, one row per app and branch name: add or replace one, list an
 * app's, delete one, or clear all.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.jalmetra.data.SteamUnlockedBranch

@Dao
interface SteamUnlockedBranchDao {
    /**
     * REPLACE overwrites a stored row that clashes with this one on a unique key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(branch: SteamUnlockedBranch)

    @Query("SELECT * FROM steam_unlocked_branch WHERE appId = :appId")
    suspend fun getSteamUnlockedBranches(appId: Int): List<SteamUnlockedBranch>

    @Query("DELETE FROM steam_unlocked_branch WHERE appId = :appId AND branchName = :branchName")
    suspend fun delete(appId: Int, branchName: String)

    @Query("DELETE FROM steam_unlocked_branch")
    suspend fun deleteAll()
}
