/*
 * Declares Room access to the app_info table: inserts that replace conflicting rows, an update,
 * lookups by id or of all rows, and deletes by id or of every row, each a suspend call.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import app.jalmetra.data.AppInfo

@Dao
interface AppInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(appInfo: AppInfo)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(appInfos: List<AppInfo>)

    @Update
    suspend fun update(appInfo: AppInfo)

    /**
     * Runs the same query as get, returning the row with this id or null when none exists.
     */
    @Query("SELECT * FROM app_info WHERE id = :appId")
    suspend fun getInstalledApp(appId: Int): AppInfo?

    @Query("SELECT * FROM app_info")
    suspend fun getAll(): List<AppInfo>

    @Query("SELECT * FROM app_info WHERE id = :appId")
    suspend fun get(appId: Int): AppInfo?

    @Query("DELETE from app_info WHERE id = :appId")
    suspend fun deleteApp(appId: Int)

    @Query("DELETE from app_info")
    suspend fun deleteAll()
}
