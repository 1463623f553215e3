package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.ELicenseType
import `in`.dragonbra.javasteam.enums.EPaymentMethod
import java.util.Date
import java.util.EnumSet

/** A Steam package licence of the signed-in account, with the apps and depots it grants. */
@Entity(tableName = "steam_license")
data class SteamLicense(
    @PrimaryKey val packageId: Int,
    @ColumnInfo(name = "last_change_number") val lastChangeNumber: Int,
    @ColumnInfo(name = "time_created") val timeCreated: Date,
    @ColumnInfo(name = "time_next_process") val timeNextProcess: Date,
    @ColumnInfo(name = "minute_limit") val minuteLimit: Int,
    @ColumnInfo(name = "minutes_used") val minutesUsed: Int,
    @ColumnInfo(name = "payment_method") val paymentMethod: EPaymentMethod,
    @ColumnInfo(name = "license_flags") val licenseFlags: EnumSet<ELicenseFlags>,
    @ColumnInfo(name = "purchase_code") val purchaseCode: String,
    @ColumnInfo(name = "license_type") val licenseType: ELicenseType,
    @ColumnInfo(name = "territory_code") val territoryCode: Int,
    @ColumnInfo(name = "access_token") val accessToken: Long,
    @ColumnInfo(name = "owner_account_id") val ownerAccountId: List<Int>,
    @ColumnInfo(name = "master_package_id") val masterPackageID: Int,
    @ColumnInfo(name = "app_ids") val appIds: List<Int> = emptyList(),
    @ColumnInfo(name = "depot_ids") val depotIds: List<Int> = emptyList(),
)
