package app.jalmetra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The Steam Cloud files of an app as last synced. */
@Entity(tableName = "app_file_change_lists")
data class FileChangeLists(
    @PrimaryKey val appId: Int?,
    val userFileInfo: List<UserFileInfo>,
)
