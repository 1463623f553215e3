package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam app installed (or being installed) on this device: which depots it has and where. */
@Entity(tableName = "app_info")
data class AppInfo(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "is_downloaded") val isDownloaded: Boolean = false,
    @ColumnInfo(name = "downloaded_depots") val downloadedDepots: List<Int> = emptyList(),
    @ColumnInfo(name = "dlc_depots") val dlcDepots: List<Int> = emptyList(),
    @ColumnInfo(name = "branch", defaultValue = "public") val branch: String = "public",
    @ColumnInfo(name = "recovered_install_size_bytes", defaultValue = "0") val recoveredInstallSizeBytes: Long = 0,
    @ColumnInfo(name = "custom_install_path", defaultValue = "") val customInstallPath: String = "",
)
