package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query
import app.jalmetra.data.SteamApp

@Dao
interface SteamAppDao {
    /** The app's enabled Workshop items as stored (the text WorkshopManager.parseEnabledIds reads). */
    @Query("SELECT enabled_workshop_item_ids FROM steam_app WHERE id = :appId")
    suspend fun getEnabledWorkshopItemIds(appId: Int): String?

    @Query("SELECT id, name, type, branches FROM steam_app WHERE id = :appId")
    suspend fun getApp(appId: Int): SteamApp?

    @Query("UPDATE steam_app SET workshop_download_pending = :pending WHERE id = :appId")
    suspend fun setWorkshopDownloadPending(appId: Int, pending: Boolean)
}
