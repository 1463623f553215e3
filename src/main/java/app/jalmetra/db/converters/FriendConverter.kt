/*
 * Room type converters between Date and the Long stored in its column; a round trip returns an
 * equal Date.
 */
package app.jalmetra.db.converters

import androidx.room.TypeConverter
import java.util.Date

/** Dates as epoch milliseconds. */
class FriendConverter {
    @TypeConverter
    fun dateToTimestamp(date: Date): Long = date.time

    @TypeConverter
    fun fromTimestamp(value: Long): Date = Date(value)
}
