package app.jalmetra.db.converters

import androidx.room.TypeConverter
import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.ELicenseType
import `in`.dragonbra.javasteam.enums.EPaymentMethod
import kotlinx.serialization.json.Json
import java.util.EnumSet

/** Steam licence columns: id lists as JSON arrays, JavaSteam enums as their protocol codes. */
class LicenseConverter {
    @TypeConverter
    fun fromIntList(list: List<Int>): String = Json.encodeToString(list)

    @TypeConverter
    fun toIntList(text: String): List<Int> = if (text.isBlank()) emptyList() else Json.decodeFromString(text)

    @TypeConverter
    fun fromPaymentMethod(method: EPaymentMethod): Int = method.code()

    @TypeConverter
    fun toPaymentMethod(code: Int): EPaymentMethod = EPaymentMethod.from(code)

    @TypeConverter
    fun fromLicenseFlags(flags: EnumSet<ELicenseFlags>): Int = ELicenseFlags.code(flags)

    /** JavaSteam's from() also lists None (code 0) beside real flags; None stays only alone. */
    @TypeConverter
    fun toLicenseFlags(code: Int): EnumSet<ELicenseFlags> =
        ELicenseFlags.from(code).apply { if (size > 1) remove(ELicenseFlags.None) }

    @TypeConverter
    fun fromLicenseType(type: ELicenseType): Int = type.code()

    @TypeConverter
    fun toLicenseType(code: Int): ELicenseType = ELicenseType.from(code)
}
