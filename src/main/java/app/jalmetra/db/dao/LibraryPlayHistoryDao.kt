/*
 * Reads all stored last-played times as a Flow that updates on change, and writes one app's time
 * by insert-or-replace.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.jalmetra.data.LibraryPlayHistory
import kotlinx.coroutines.flow.Flow

@Dao
interface LibraryPlayHistoryDao {
    @Query("SELECT app_id, last_played FROM library_play_history")
    fun getAll(): Flow<List<LibraryPlayHistory>>

    @Query("INSERT OR REPLACE INTO library_play_history (app_id, last_played) VALUES (:appId, :lastPlayed)")
    suspend fun setLastPlayed(appId: String, lastPlayed: Long)
}
