package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** One Steam licence as the JSON it arrived in, kept for offline starts. */
@Entity(tableName = "cached_license")
data class CachedLicense(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(name = "license_json") val licenseJson: String,
)
