package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.jalmetra.data.SteamApp
import kotlinx.coroutines.flow.Flow

@Dao
interface SteamAppDao {
    /** The app's enabled Workshop items as stored (the text WorkshopManager.parseEnabledIds reads). */
    @Query("SELECT enabled_workshop_item_ids FROM steam_app WHERE id = :appId")
    suspend fun getEnabledWorkshopItemIds(appId: Int): String?

    @Query("SELECT id, name, type, branches FROM steam_app WHERE id = :appId")
    suspend fun getApp(appId: Int): SteamApp?

    /** The apps of [type] (a Steam app-type code), by name: the library's Steam games. */
    @Query("SELECT id, name, type, branches FROM steam_app WHERE type = :type ORDER BY name")
    fun getAllOfType(type: Int): Flow<List<SteamApp>>

    @Query("UPDATE steam_app SET workshop_download_pending = :pending WHERE id = :appId")
    suspend fun setWorkshopDownloadPending(appId: Int, pending: Boolean)
}
