package app.jalmetra.db.converters

import androidx.room.TypeConverter
import kotlinx.serialization.json.Json

/** String lists (genres, languages, tags, DLC ids) as JSON arrays; the column default is `[]`. */
class GOGConverter {
    @TypeConverter
    fun fromStringList(list: List<String>): String = Json.encodeToString(list)

    @TypeConverter
    fun toStringList(text: String): List<String> = if (text.isBlank()) emptyList() else Json.decodeFromString(text)
}
