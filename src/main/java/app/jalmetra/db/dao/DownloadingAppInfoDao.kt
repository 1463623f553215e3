/*
 * Declares the Room queries for downloading_app_info. Insert replaces a row on conflict, the reads
 * return all rows or the one row for an appId (null if absent), and the deletes remove one appId
 * or every row.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.jalmetra.data.DownloadingAppInfo

@Dao
interface DownloadingAppInfoDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(appInfo: DownloadingAppInfo)

    @Query("SELECT * FROM downloading_app_info")
    suspend fun getAll(): List<DownloadingAppInfo>

    @Query("SELECT * FROM downloading_app_info where appId = :appId")
    suspend fun getDownloadingApp(appId: Int): DownloadingAppInfo?

    @Query("DELETE FROM downloading_app_info where appId = :appId")
    suspend fun deleteApp(appId: Int)

    @Query("DELETE from downloading_app_info")
    suspend fun deleteAll()
}
