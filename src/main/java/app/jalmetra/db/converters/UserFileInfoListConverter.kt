package app.jalmetra.db.converters

import androidx.room.TypeConverter
import app.jalmetra.data.UserFileInfo
import kotlinx.serialization.json.Json

/** A Steam Cloud file list as a JSON array. */
class UserFileInfoListConverter {
    @TypeConverter
    fun fromUserFileInfoList(list: List<UserFileInfo>?): String? = list?.let { Json.encodeToString(it) }

    @TypeConverter
    fun toUserFileInfoList(text: String?): List<UserFileInfo>? = text?.let { Json.decodeFromString(it) }
}
