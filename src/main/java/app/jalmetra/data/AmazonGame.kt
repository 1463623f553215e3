package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A game of the Amazon library, with its install state and the product JSON it came from. */
@Entity(tableName = "amazon_games", indices = [Index("product_id")])
data class AmazonGame(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "app_id") val appId: Int = 0,
    @ColumnInfo(name = "product_id") val productId: String,
    @ColumnInfo(name = "entitlement_id", defaultValue = "") val entitlementId: String = "",
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "is_installed") val isInstalled: Boolean = false,
    @ColumnInfo(name = "install_path") val installPath: String = "",
    @ColumnInfo(name = "art_url") val artUrl: String = "",
    @ColumnInfo(name = "hero_url", defaultValue = "") val heroUrl: String = "",
    @ColumnInfo(name = "purchased_date") val purchasedDate: String = "",
    @ColumnInfo(name = "developer", defaultValue = "") val developer: String = "",
    @ColumnInfo(name = "publisher", defaultValue = "") val publisher: String = "",
    @ColumnInfo(name = "release_date", defaultValue = "") val releaseDate: String = "",
    @ColumnInfo(name = "download_size", defaultValue = "0") val downloadSize: Long = 0,
    @ColumnInfo(name = "install_size", defaultValue = "0") val installSize: Long = 0,
    @ColumnInfo(name = "version_id", defaultValue = "") val versionId: String = "",
    @ColumnInfo(name = "product_sku", defaultValue = "") val productSku: String = "",
    @ColumnInfo(name = "last_played", defaultValue = "0") val lastPlayed: Long = 0,
    @ColumnInfo(name = "play_time_minutes", defaultValue = "0") val playTimeMinutes: Long = 0,
    @ColumnInfo(name = "product_json") val productJson: String = "",
)
