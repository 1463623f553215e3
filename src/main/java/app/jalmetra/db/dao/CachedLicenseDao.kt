/*
 * Declares Room access to the cached_license table: single and bulk inserts that replace
 * conflicting rows, a read of every row, and a delete of the whole table.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.jalmetra.data.CachedLicense

@Dao
interface CachedLicenseDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(licenses: List<CachedLicense>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(license: CachedLicense)

    @Query("SELECT * FROM cached_license")
    suspend fun getAll(): List<CachedLicense>

    @Query("DELETE FROM cached_license")
    suspend fun deleteAll()
}
