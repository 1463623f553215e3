package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface SteamAppDao {
    /** The app's enabled Workshop items as stored (the text WorkshopManager.parseEnabledIds reads). */
    @Query("SELECT enabled_workshop_item_ids FROM steam_app WHERE id = :appId")
    suspend fun getEnabledWorkshopItemIds(appId: Int): String?

    @Query("UPDATE steam_app SET workshop_download_pending = :pending WHERE id = :appId")
    suspend fun setWorkshopDownloadPending(appId: Int, pending: Boolean)
}
