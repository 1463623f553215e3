package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A Steam download in progress: the app, the DLC chosen with it and the branch. */
@Entity(tableName = "downloading_app_info")
data class DownloadingAppInfo(
    @PrimaryKey val appId: Int,
    val dlcAppIds: List<Int> = emptyList(),
    @ColumnInfo(defaultValue = "public") val branch: String = "public",
)
