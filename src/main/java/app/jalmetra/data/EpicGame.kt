package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.jalmetra.enums.AppType

/** A game (or DLC) of the Epic library, with its install state and catalog details. */
@Entity(tableName = "epic_games")
data class EpicGame(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "catalog_id") val catalogId: String,
    @ColumnInfo(name = "app_name") val appName: String,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "namespace") val namespace: String = "",
    @ColumnInfo(name = "developer") val developer: String = "",
    @ColumnInfo(name = "publisher") val publisher: String = "",
    @ColumnInfo(name = "is_installed") val isInstalled: Boolean = false,
    @ColumnInfo(name = "install_path") val installPath: String = "",
    @ColumnInfo(name = "platform") val platform: String = "",
    @ColumnInfo(name = "version") val version: String = "",
    @ColumnInfo(name = "executable") val executable: String = "",
    @ColumnInfo(name = "install_size") val installSize: Long = 0,
    @ColumnInfo(name = "download_size") val downloadSize: Long = 0,
    @ColumnInfo(name = "art_cover") val artCover: String = "",
    @ColumnInfo(name = "art_square") val artSquare: String = "",
    @ColumnInfo(name = "art_logo") val artLogo: String = "",
    @ColumnInfo(name = "art_portrait") val artPortrait: String = "",
    @ColumnInfo(name = "can_run_offline") val canRunOffline: Boolean = false,
    @ColumnInfo(name = "requires_ot") val requiresOT: Boolean = false,
    @ColumnInfo(name = "cloud_save_enabled") val cloudSaveEnabled: Boolean = false,
    @ColumnInfo(name = "save_folder") val saveFolder: String = "",
    @ColumnInfo(name = "third_party_managed_app") val thirdPartyManagedApp: String = "",
    @ColumnInfo(name = "is_ea_managed") val isEAManaged: Boolean = false,
    @ColumnInfo(name = "is_dlc") val isDLC: Boolean = false,
    @ColumnInfo(name = "base_game_app_name") val baseGameAppName: String = "",
    @ColumnInfo(name = "description") val description: String = "",
    @ColumnInfo(name = "release_date") val releaseDate: String = "",
    @ColumnInfo(name = "genres") val genres: List<String> = emptyList(),
    @ColumnInfo(name = "tags") val tags: List<String> = emptyList(),
    @ColumnInfo(name = "last_played") val lastPlayed: Long = 0,
    @ColumnInfo(name = "play_time") val playTime: Long = 0,
    @ColumnInfo(name = "type") val type: AppType = AppType.game,
    @ColumnInfo(name = "eos_catalog_item_id") val eosCatalogItemId: String = "",
    @ColumnInfo(name = "eos_app_id") val eosAppId: String = "",
)
