package app.jalmetra.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The last PICS change number seen for a Steam app. */
@Entity(tableName = "app_change_numbers")
data class ChangeNumbers(
    @PrimaryKey val appId: Int?,
    val changeNumber: Long?,
)
