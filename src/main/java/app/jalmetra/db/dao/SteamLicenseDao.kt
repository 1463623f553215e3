package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.jalmetra.data.SteamLicense

/**
 * The list queries bind one variable per package id; the [Transaction] wrappers split long lists
 * so a statement stays under SQLite's variable limit.
 */
@Dao
interface SteamLicenseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(license: List<SteamLicense>)

    @Update
    suspend fun update(license: SteamLicense)

    /** The stored licences among [packageIds]. */
    @Transaction
    suspend fun findLicenses(packageIds: List<Int>): List<SteamLicense> =
        packageIds.chunked(MAX_IDS).flatMap { _findLicenses(it) }

    /** The stored licences that are not among [packageIds] (the account no longer has them). */
    @Transaction
    suspend fun findStaleLicences(packageIds: List<Int>): List<SteamLicense> =
        if (packageIds.size <= MAX_IDS) {
            _findStaleLicences(packageIds)
        } else {
            val kept = packageIds.toSet()
            getAllLicenses().filter { it.packageId !in kept }
        }

    /** Deletes the licences of [packageIds]. */
    @Transaction
    suspend fun deleteStaleLicenses(packageIds: List<Int>) {
        packageIds.chunked(MAX_IDS).forEach { _deleteStaleLicenses(it) }
    }

    @Query("SELECT * FROM steam_license")
    suspend fun getAllLicenses(): List<SteamLicense>

    @Query("SELECT * FROM steam_license WHERE packageId = :packageId")
    suspend fun findLicense(packageId: Int): SteamLicense?

    @Query("SELECT * FROM steam_license WHERE packageId IN (:packageIds)")
    suspend fun _findLicenses(packageIds: List<Int>): List<SteamLicense>

    @Query("SELECT * FROM steam_license WHERE packageId NOT IN (:packageIds)")
    suspend fun _findStaleLicences(packageIds: List<Int>): List<SteamLicense>

    @Query("UPDATE steam_license SET app_ids = :appIds WHERE packageId = :packageId")
    suspend fun updateApps(packageId: Int, appIds: List<Int>)

    @Query("UPDATE steam_license SET depot_ids = :depotIds WHERE packageId = :packageId")
    suspend fun updateDepots(packageId: Int, depotIds: List<Int>)

    @Query("DELETE FROM steam_license WHERE packageId IN (:packageIds)")
    suspend fun _deleteStaleLicenses(packageIds: List<Int>)

    @Query("DELETE from steam_license")
    suspend fun deleteAll()

    companion object {
        private const val MAX_IDS = 500
    }
}
