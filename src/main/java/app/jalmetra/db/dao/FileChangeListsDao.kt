/*
 * Keeps one cloud file list per app in app_file_change_lists, where the list lives in the
 * userFileInfo column through a type converter. Inserts replace on conflict. Reads, updates and
 * deletes for one app match on appId, and deleteAll empties the table.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.UserFileInfo

@Dao
interface FileChangeListsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(fileChangeLists: FileChangeLists)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(fileChangeLists: List<FileChangeLists>)

    @Delete
    suspend fun delete(fileChangeLists: FileChangeLists)

    @Update
    suspend fun update(fileChangeLists: FileChangeLists)

    /** Records [userFileInfo] as the app's cloud file list, replacing any earlier one. */
    @Transaction
    suspend fun insert(appId: Int, userFileInfo: List<UserFileInfo>) = insert(FileChangeLists(appId, userFileInfo))

    /**
     * Returns null when the app has no stored row.
     */
    @Query("SELECT * FROM app_file_change_lists WHERE appId = :appId")
    suspend fun getByAppId(appId: Int): FileChangeLists?

    @Query("SELECT * FROM app_file_change_lists")
    suspend fun getAll(): List<FileChangeLists>

    @Query("DELETE FROM app_file_change_lists WHERE appId = :appId")
    suspend fun deleteByAppId(appId: Int)

    /**
     * Changes nothing when the app has no row; insert(appId, userFileInfo) is the call that
     * creates one.
     */
    @Query("UPDATE app_file_change_lists SET userFileInfo = :newUserFileInfo WHERE appId = :appId")
    suspend fun updateUserFileInfo(appId: Int, newUserFileInfo: List<UserFileInfo>)

    @Query("DELETE from app_file_change_lists")
    suspend fun deleteAll()
}
