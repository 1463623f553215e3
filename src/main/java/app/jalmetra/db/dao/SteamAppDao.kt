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

    @Query("SELECT id, name, type, branches, install_script AS installScript, ufs FROM steam_app WHERE id = :appId")
    suspend fun getApp(appId: Int): SteamApp?

    /** The apps of [type] (a Steam app-type code), by name: the library's Steam games. */
    @Query("SELECT id, name, type, branches FROM steam_app WHERE type = :type ORDER BY name")
    fun getAllOfType(type: Int): Flow<List<SteamApp>>

    /** The ids of the library's apps that are installed here, as their install records say. */
    @Query("SELECT steam_app.id FROM steam_app JOIN app_info ON app_info.id = steam_app.id WHERE app_info.is_downloaded = 1")
    fun getInstalledIds(): Flow<List<Int>>

    /** Adds [appId] to the library as [name], of [type] (a Steam app-type code), the other columns blank; a row it has stays. */
    @Query(
        "INSERT OR IGNORE INTO steam_app (id, name, type, package_id, owner_account_id, license_flags, received_pics, last_change_number, depots, branches, os_list, release_state, release_date, metacritic_score, metacritic_full_url, logo_hash, logo_small_hash, icon_hash, client_icon_hash, client_tga_hash, small_capsule, header_image, library_assets, primary_genre, review_score, review_percentage, controller_support, demo_of_app_id, developer, publisher, homepage_url, game_manual_url, load_all_before_launch, dlc_app_ids, is_free_app, dlc_for_app_id, must_own_app_to_purchase, dlc_available_on_store, optional_dlc, game_dir, install_script, no_servers, `order`, primary_cache, valid_os_list, third_party_cd_key, visible_only_when_installed, visible_only_when_subscribed, launch_eula_url, require_default_install_folder, content_type, install_dir, use_launch_cmd_line, launch_without_workshop_updates, use_mms, install_script_signature, install_script_override, config, ufs) VALUES (:appId, :name, :type, 0, '', 0, 0, 0, '', '', 0, 0, 0, 0, '', '', '', '', '', '', '', '', '', 0, 0, 0, 0, 0, '', '', '', '', 0, '', 0, 0, 0, 0, 0, '', '', 0, 0, 0, 0, 0, 0, 0, '', 0, 0, '', 0, 0, 0, '', 0, '', '')",
    )
    suspend fun insertIfMissing(appId: Int, name: String, type: Int)

    /** Sets what PICS' app info says of [appId]: its name, type (a Steam app-type code), branches and save files (JSON, as [SteamApp] reads them). */
    @Query("UPDATE steam_app SET name = :name, type = :type, branches = :branches, ufs = :ufs WHERE id = :appId")
    suspend fun updateAppInfo(appId: Int, name: String, type: Int, branches: String, ufs: String)

    /** Keeps the app's enabled Workshop items (comma-separated ids). */
    @Query("UPDATE steam_app SET enabled_workshop_item_ids = :ids WHERE id = :appId")
    suspend fun setEnabledWorkshopItemIds(appId: Int, ids: String)

    /** Whether a Workshop download of the app has not finished yet. */
    @Query("SELECT workshop_download_pending FROM steam_app WHERE id = :appId")
    suspend fun isWorkshopDownloadPending(appId: Int): Boolean

    @Query("UPDATE steam_app SET workshop_download_pending = :pending WHERE id = :appId")
    suspend fun setWorkshopDownloadPending(appId: Int, pending: Boolean)
}
