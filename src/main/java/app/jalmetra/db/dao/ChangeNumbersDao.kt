/*
 * Keeps a change number per app in app_change_numbers. Inserts replace on conflict. Reads, updates
 * and deletes for one app match on appId, and deleteAll empties the table.
 */
package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.ChangeNumbers

@Dao
interface ChangeNumbersDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(changeNumber: ChangeNumbers)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(changeNumbers: List<ChangeNumbers>)

    @Delete
    suspend fun delete(changeNumber: ChangeNumbers)

    @Update
    suspend fun update(changeNumber: ChangeNumbers)

    /** Records [changeNumber] as the app's latest, replacing any earlier one. */
    @Transaction
    suspend fun insert(appId: Int, changeNumber: Long) = insert(ChangeNumbers(appId, changeNumber))

    /**
     * Returns null when the app has no stored row.
     */
    @Query("SELECT * FROM app_change_numbers WHERE appId = :appId")
    suspend fun getByAppId(appId: Int): ChangeNumbers?

    @Query("SELECT * FROM app_change_numbers")
    suspend fun getAll(): List<ChangeNumbers>

    @Query("DELETE FROM app_change_numbers WHERE appId = :appId")
    suspend fun deleteByAppId(appId: Int)

    /**
     * Changes nothing when no row exists for appId, whereas insert(appId, changeNumber) would
     * create one.
     */
    @Query("UPDATE app_change_numbers SET changeNumber = :newChangeNumber WHERE appId = :appId")
    suspend fun updateChangeNumber(appId: Int, newChangeNumber: Long)

    @Query("DELETE from app_change_numbers")
    suspend fun deleteAll()
}
