package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.SteamLicense
import app.jalmetra.db.converters.FriendConverter
import app.jalmetra.db.converters.LicenseConverter

import `in`.dragonbra.javasteam.enums.ELicenseFlags
import `in`.dragonbra.javasteam.enums.ELicenseType
import `in`.dragonbra.javasteam.enums.EPaymentMethod

import java.util.Date
import java.util.EnumSet
import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
public class SteamLicenseDao_Impl(
  __db: RoomDatabase,
) : SteamLicenseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSteamLicense: EntityInsertAdapter<SteamLicense>

  private val __updateAdapterOfSteamLicense: EntityDeleteOrUpdateAdapter<SteamLicense>

  private val __friendConverter: FriendConverter = FriendConverter()

  private val __licenseConverter: LicenseConverter = LicenseConverter()
  init {
    this.__db = __db
    this.__insertAdapterOfSteamLicense = object : EntityInsertAdapter<SteamLicense>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `steam_license` (`packageId`,`last_change_number`,`time_created`,`time_next_process`,`minute_limit`,`minutes_used`,`payment_method`,`license_flags`,`purchase_code`,`license_type`,`territory_code`,`access_token`,`owner_account_id`,`master_package_id`,`app_ids`,`depot_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SteamLicense) {
        statement.bindLong(1, entity.packageId.toLong())
        statement.bindLong(2, entity.lastChangeNumber.toLong())
        val _tmp: Long = __friendConverter.dateToTimestamp(entity.timeCreated)
        statement.bindLong(3, _tmp)
        val _tmp_1: Long = __friendConverter.dateToTimestamp(entity.timeNextProcess)
        statement.bindLong(4, _tmp_1)
        statement.bindLong(5, entity.minuteLimit.toLong())
        statement.bindLong(6, entity.minutesUsed.toLong())
        statement.bindLong(7, __licenseConverter.fromPaymentMethod(entity.paymentMethod).toLong())
        statement.bindLong(8, __licenseConverter.fromLicenseFlags(entity.licenseFlags).toLong())
        statement.bindText(9, entity.purchaseCode)
        statement.bindLong(10, __licenseConverter.fromLicenseType(entity.licenseType).toLong())
        statement.bindLong(11, entity.territoryCode.toLong())
        statement.bindLong(12, entity.accessToken)
        val _tmp_5: String = __licenseConverter.fromIntList(entity.ownerAccountId)
        statement.bindText(13, _tmp_5)
        statement.bindLong(14, entity.masterPackageID.toLong())
        val _tmp_6: String = __licenseConverter.fromIntList(entity.appIds)
        statement.bindText(15, _tmp_6)
        val _tmp_7: String = __licenseConverter.fromIntList(entity.depotIds)
        statement.bindText(16, _tmp_7)
      }
    }
    this.__updateAdapterOfSteamLicense = object : EntityDeleteOrUpdateAdapter<SteamLicense>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `steam_license` SET `packageId` = ?,`last_change_number` = ?,`time_created` = ?,`time_next_process` = ?,`minute_limit` = ?,`minutes_used` = ?,`payment_method` = ?,`license_flags` = ?,`purchase_code` = ?,`license_type` = ?,`territory_code` = ?,`access_token` = ?,`owner_account_id` = ?,`master_package_id` = ?,`app_ids` = ?,`depot_ids` = ? WHERE `packageId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SteamLicense) {
        statement.bindLong(1, entity.packageId.toLong())
        statement.bindLong(2, entity.lastChangeNumber.toLong())
        val _tmp: Long = __friendConverter.dateToTimestamp(entity.timeCreated)
        statement.bindLong(3, _tmp)
        val _tmp_1: Long = __friendConverter.dateToTimestamp(entity.timeNextProcess)
        statement.bindLong(4, _tmp_1)
        statement.bindLong(5, entity.minuteLimit.toLong())
        statement.bindLong(6, entity.minutesUsed.toLong())
        statement.bindLong(7, __licenseConverter.fromPaymentMethod(entity.paymentMethod).toLong())
        statement.bindLong(8, __licenseConverter.fromLicenseFlags(entity.licenseFlags).toLong())
        statement.bindText(9, entity.purchaseCode)
        statement.bindLong(10, __licenseConverter.fromLicenseType(entity.licenseType).toLong())
        statement.bindLong(11, entity.territoryCode.toLong())
        statement.bindLong(12, entity.accessToken)
        val _tmp_5: String = __licenseConverter.fromIntList(entity.ownerAccountId)
        statement.bindText(13, _tmp_5)
        statement.bindLong(14, entity.masterPackageID.toLong())
        val _tmp_6: String = __licenseConverter.fromIntList(entity.appIds)
        statement.bindText(15, _tmp_6)
        val _tmp_7: String = __licenseConverter.fromIntList(entity.depotIds)
        statement.bindText(16, _tmp_7)
        statement.bindLong(17, entity.packageId.toLong())
      }
    }
  }

  public override suspend fun insertAll(license: List<SteamLicense>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfSteamLicense.insert(_connection, license)
    }
  }

  public override suspend fun update(license: SteamLicense) {
    return performSuspending(__db, false, true) { _connection ->
      __updateAdapterOfSteamLicense.handle(_connection, license)
    }
  }

  public override suspend fun findLicenses(packageIds: List<Int>): List<SteamLicense> {
    return performInTransactionSuspending(__db) {
      super@SteamLicenseDao_Impl.findLicenses(packageIds)
    }
  }

  public override suspend fun findStaleLicences(packageIds: List<Int>): List<SteamLicense> {
    return performInTransactionSuspending(__db) {
      super@SteamLicenseDao_Impl.findStaleLicences(packageIds)
    }
  }

  public override suspend fun deleteStaleLicenses(packageIds: List<Int>): Unit {
    performInTransactionSuspending(__db) {
      super@SteamLicenseDao_Impl.deleteStaleLicenses(packageIds)
    }
  }

  public override suspend fun getAllLicenses(): List<SteamLicense> {
    val _sql: String = "SELECT * FROM steam_license"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfLastChangeNumber: Int = getColumnIndexOrThrow(_stmt, "last_change_number")
        val _columnIndexOfTimeCreated: Int = getColumnIndexOrThrow(_stmt, "time_created")
        val _columnIndexOfTimeNextProcess: Int = getColumnIndexOrThrow(_stmt, "time_next_process")
        val _columnIndexOfMinuteLimit: Int = getColumnIndexOrThrow(_stmt, "minute_limit")
        val _columnIndexOfMinutesUsed: Int = getColumnIndexOrThrow(_stmt, "minutes_used")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfLicenseFlags: Int = getColumnIndexOrThrow(_stmt, "license_flags")
        val _columnIndexOfPurchaseCode: Int = getColumnIndexOrThrow(_stmt, "purchase_code")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "license_type")
        val _columnIndexOfTerritoryCode: Int = getColumnIndexOrThrow(_stmt, "territory_code")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "owner_account_id")
        val _columnIndexOfMasterPackageID: Int = getColumnIndexOrThrow(_stmt, "master_package_id")
        val _columnIndexOfAppIds: Int = getColumnIndexOrThrow(_stmt, "app_ids")
        val _columnIndexOfDepotIds: Int = getColumnIndexOrThrow(_stmt, "depot_ids")
        val _result: MutableList<SteamLicense> = mutableListOf()
        while (_stmt.step()) {
          val _item: SteamLicense
          val _tmpPackageId: Int
          _tmpPackageId = _stmt.getLong(_columnIndexOfPackageId).toInt()
          val _tmpLastChangeNumber: Int
          _tmpLastChangeNumber = _stmt.getLong(_columnIndexOfLastChangeNumber).toInt()
          val _tmpTimeCreated: Date
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfTimeCreated)
          _tmpTimeCreated = __friendConverter.fromTimestamp(_tmp)
          val _tmpTimeNextProcess: Date
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfTimeNextProcess)
          _tmpTimeNextProcess = __friendConverter.fromTimestamp(_tmp_1)
          val _tmpMinuteLimit: Int
          _tmpMinuteLimit = _stmt.getLong(_columnIndexOfMinuteLimit).toInt()
          val _tmpMinutesUsed: Int
          _tmpMinutesUsed = _stmt.getLong(_columnIndexOfMinutesUsed).toInt()
          val _tmpPaymentMethod: EPaymentMethod
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPaymentMethod).toInt()
          _tmpPaymentMethod = __licenseConverter.toPaymentMethod(_tmp_2)
          val _tmpLicenseFlags: EnumSet<ELicenseFlags>
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLicenseFlags).toInt()
          _tmpLicenseFlags = __licenseConverter.toLicenseFlags(_tmp_3)
          val _tmpPurchaseCode: String
          _tmpPurchaseCode = _stmt.getText(_columnIndexOfPurchaseCode)
          val _tmpLicenseType: ELicenseType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLicenseType).toInt()
          _tmpLicenseType = __licenseConverter.toLicenseType(_tmp_4)
          val _tmpTerritoryCode: Int
          _tmpTerritoryCode = _stmt.getLong(_columnIndexOfTerritoryCode).toInt()
          val _tmpAccessToken: Long
          _tmpAccessToken = _stmt.getLong(_columnIndexOfAccessToken)
          val _tmpOwnerAccountId: List<Int>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfOwnerAccountId)
          _tmpOwnerAccountId = __licenseConverter.toIntList(_tmp_5)
          val _tmpMasterPackageID: Int
          _tmpMasterPackageID = _stmt.getLong(_columnIndexOfMasterPackageID).toInt()
          val _tmpAppIds: List<Int>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfAppIds)
          _tmpAppIds = __licenseConverter.toIntList(_tmp_6)
          val _tmpDepotIds: List<Int>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfDepotIds)
          _tmpDepotIds = __licenseConverter.toIntList(_tmp_7)
          _item = SteamLicense(_tmpPackageId,_tmpLastChangeNumber,_tmpTimeCreated,_tmpTimeNextProcess,_tmpMinuteLimit,_tmpMinutesUsed,_tmpPaymentMethod,_tmpLicenseFlags,_tmpPurchaseCode,_tmpLicenseType,_tmpTerritoryCode,_tmpAccessToken,_tmpOwnerAccountId,_tmpMasterPackageID,_tmpAppIds,_tmpDepotIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findLicense(packageId: Int): SteamLicense? {
    val _sql: String = "SELECT * FROM steam_license WHERE packageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, packageId.toLong())
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfLastChangeNumber: Int = getColumnIndexOrThrow(_stmt, "last_change_number")
        val _columnIndexOfTimeCreated: Int = getColumnIndexOrThrow(_stmt, "time_created")
        val _columnIndexOfTimeNextProcess: Int = getColumnIndexOrThrow(_stmt, "time_next_process")
        val _columnIndexOfMinuteLimit: Int = getColumnIndexOrThrow(_stmt, "minute_limit")
        val _columnIndexOfMinutesUsed: Int = getColumnIndexOrThrow(_stmt, "minutes_used")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfLicenseFlags: Int = getColumnIndexOrThrow(_stmt, "license_flags")
        val _columnIndexOfPurchaseCode: Int = getColumnIndexOrThrow(_stmt, "purchase_code")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "license_type")
        val _columnIndexOfTerritoryCode: Int = getColumnIndexOrThrow(_stmt, "territory_code")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "owner_account_id")
        val _columnIndexOfMasterPackageID: Int = getColumnIndexOrThrow(_stmt, "master_package_id")
        val _columnIndexOfAppIds: Int = getColumnIndexOrThrow(_stmt, "app_ids")
        val _columnIndexOfDepotIds: Int = getColumnIndexOrThrow(_stmt, "depot_ids")
        val _result: SteamLicense?
        if (_stmt.step()) {
          val _tmpPackageId: Int
          _tmpPackageId = _stmt.getLong(_columnIndexOfPackageId).toInt()
          val _tmpLastChangeNumber: Int
          _tmpLastChangeNumber = _stmt.getLong(_columnIndexOfLastChangeNumber).toInt()
          val _tmpTimeCreated: Date
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfTimeCreated)
          _tmpTimeCreated = __friendConverter.fromTimestamp(_tmp)
          val _tmpTimeNextProcess: Date
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfTimeNextProcess)
          _tmpTimeNextProcess = __friendConverter.fromTimestamp(_tmp_1)
          val _tmpMinuteLimit: Int
          _tmpMinuteLimit = _stmt.getLong(_columnIndexOfMinuteLimit).toInt()
          val _tmpMinutesUsed: Int
          _tmpMinutesUsed = _stmt.getLong(_columnIndexOfMinutesUsed).toInt()
          val _tmpPaymentMethod: EPaymentMethod
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPaymentMethod).toInt()
          _tmpPaymentMethod = __licenseConverter.toPaymentMethod(_tmp_2)
          val _tmpLicenseFlags: EnumSet<ELicenseFlags>
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLicenseFlags).toInt()
          _tmpLicenseFlags = __licenseConverter.toLicenseFlags(_tmp_3)
          val _tmpPurchaseCode: String
          _tmpPurchaseCode = _stmt.getText(_columnIndexOfPurchaseCode)
          val _tmpLicenseType: ELicenseType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLicenseType).toInt()
          _tmpLicenseType = __licenseConverter.toLicenseType(_tmp_4)
          val _tmpTerritoryCode: Int
          _tmpTerritoryCode = _stmt.getLong(_columnIndexOfTerritoryCode).toInt()
          val _tmpAccessToken: Long
          _tmpAccessToken = _stmt.getLong(_columnIndexOfAccessToken)
          val _tmpOwnerAccountId: List<Int>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfOwnerAccountId)
          _tmpOwnerAccountId = __licenseConverter.toIntList(_tmp_5)
          val _tmpMasterPackageID: Int
          _tmpMasterPackageID = _stmt.getLong(_columnIndexOfMasterPackageID).toInt()
          val _tmpAppIds: List<Int>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfAppIds)
          _tmpAppIds = __licenseConverter.toIntList(_tmp_6)
          val _tmpDepotIds: List<Int>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfDepotIds)
          _tmpDepotIds = __licenseConverter.toIntList(_tmp_7)
          _result = SteamLicense(_tmpPackageId,_tmpLastChangeNumber,_tmpTimeCreated,_tmpTimeNextProcess,_tmpMinuteLimit,_tmpMinutesUsed,_tmpPaymentMethod,_tmpLicenseFlags,_tmpPurchaseCode,_tmpLicenseType,_tmpTerritoryCode,_tmpAccessToken,_tmpOwnerAccountId,_tmpMasterPackageID,_tmpAppIds,_tmpDepotIds)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun _findLicenses(packageIds: List<Int>): List<SteamLicense> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM steam_license WHERE packageId IN (")
    val _inputSize: Int = packageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item in packageIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfLastChangeNumber: Int = getColumnIndexOrThrow(_stmt, "last_change_number")
        val _columnIndexOfTimeCreated: Int = getColumnIndexOrThrow(_stmt, "time_created")
        val _columnIndexOfTimeNextProcess: Int = getColumnIndexOrThrow(_stmt, "time_next_process")
        val _columnIndexOfMinuteLimit: Int = getColumnIndexOrThrow(_stmt, "minute_limit")
        val _columnIndexOfMinutesUsed: Int = getColumnIndexOrThrow(_stmt, "minutes_used")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfLicenseFlags: Int = getColumnIndexOrThrow(_stmt, "license_flags")
        val _columnIndexOfPurchaseCode: Int = getColumnIndexOrThrow(_stmt, "purchase_code")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "license_type")
        val _columnIndexOfTerritoryCode: Int = getColumnIndexOrThrow(_stmt, "territory_code")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "owner_account_id")
        val _columnIndexOfMasterPackageID: Int = getColumnIndexOrThrow(_stmt, "master_package_id")
        val _columnIndexOfAppIds: Int = getColumnIndexOrThrow(_stmt, "app_ids")
        val _columnIndexOfDepotIds: Int = getColumnIndexOrThrow(_stmt, "depot_ids")
        val _result: MutableList<SteamLicense> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SteamLicense
          val _tmpPackageId: Int
          _tmpPackageId = _stmt.getLong(_columnIndexOfPackageId).toInt()
          val _tmpLastChangeNumber: Int
          _tmpLastChangeNumber = _stmt.getLong(_columnIndexOfLastChangeNumber).toInt()
          val _tmpTimeCreated: Date
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfTimeCreated)
          _tmpTimeCreated = __friendConverter.fromTimestamp(_tmp)
          val _tmpTimeNextProcess: Date
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfTimeNextProcess)
          _tmpTimeNextProcess = __friendConverter.fromTimestamp(_tmp_1)
          val _tmpMinuteLimit: Int
          _tmpMinuteLimit = _stmt.getLong(_columnIndexOfMinuteLimit).toInt()
          val _tmpMinutesUsed: Int
          _tmpMinutesUsed = _stmt.getLong(_columnIndexOfMinutesUsed).toInt()
          val _tmpPaymentMethod: EPaymentMethod
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPaymentMethod).toInt()
          _tmpPaymentMethod = __licenseConverter.toPaymentMethod(_tmp_2)
          val _tmpLicenseFlags: EnumSet<ELicenseFlags>
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLicenseFlags).toInt()
          _tmpLicenseFlags = __licenseConverter.toLicenseFlags(_tmp_3)
          val _tmpPurchaseCode: String
          _tmpPurchaseCode = _stmt.getText(_columnIndexOfPurchaseCode)
          val _tmpLicenseType: ELicenseType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLicenseType).toInt()
          _tmpLicenseType = __licenseConverter.toLicenseType(_tmp_4)
          val _tmpTerritoryCode: Int
          _tmpTerritoryCode = _stmt.getLong(_columnIndexOfTerritoryCode).toInt()
          val _tmpAccessToken: Long
          _tmpAccessToken = _stmt.getLong(_columnIndexOfAccessToken)
          val _tmpOwnerAccountId: List<Int>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfOwnerAccountId)
          _tmpOwnerAccountId = __licenseConverter.toIntList(_tmp_5)
          val _tmpMasterPackageID: Int
          _tmpMasterPackageID = _stmt.getLong(_columnIndexOfMasterPackageID).toInt()
          val _tmpAppIds: List<Int>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfAppIds)
          _tmpAppIds = __licenseConverter.toIntList(_tmp_6)
          val _tmpDepotIds: List<Int>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfDepotIds)
          _tmpDepotIds = __licenseConverter.toIntList(_tmp_7)
          _item_1 = SteamLicense(_tmpPackageId,_tmpLastChangeNumber,_tmpTimeCreated,_tmpTimeNextProcess,_tmpMinuteLimit,_tmpMinutesUsed,_tmpPaymentMethod,_tmpLicenseFlags,_tmpPurchaseCode,_tmpLicenseType,_tmpTerritoryCode,_tmpAccessToken,_tmpOwnerAccountId,_tmpMasterPackageID,_tmpAppIds,_tmpDepotIds)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun _findStaleLicences(packageIds: List<Int>): List<SteamLicense> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM steam_license WHERE packageId NOT IN (")
    val _inputSize: Int = packageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item in packageIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfLastChangeNumber: Int = getColumnIndexOrThrow(_stmt, "last_change_number")
        val _columnIndexOfTimeCreated: Int = getColumnIndexOrThrow(_stmt, "time_created")
        val _columnIndexOfTimeNextProcess: Int = getColumnIndexOrThrow(_stmt, "time_next_process")
        val _columnIndexOfMinuteLimit: Int = getColumnIndexOrThrow(_stmt, "minute_limit")
        val _columnIndexOfMinutesUsed: Int = getColumnIndexOrThrow(_stmt, "minutes_used")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "payment_method")
        val _columnIndexOfLicenseFlags: Int = getColumnIndexOrThrow(_stmt, "license_flags")
        val _columnIndexOfPurchaseCode: Int = getColumnIndexOrThrow(_stmt, "purchase_code")
        val _columnIndexOfLicenseType: Int = getColumnIndexOrThrow(_stmt, "license_type")
        val _columnIndexOfTerritoryCode: Int = getColumnIndexOrThrow(_stmt, "territory_code")
        val _columnIndexOfAccessToken: Int = getColumnIndexOrThrow(_stmt, "access_token")
        val _columnIndexOfOwnerAccountId: Int = getColumnIndexOrThrow(_stmt, "owner_account_id")
        val _columnIndexOfMasterPackageID: Int = getColumnIndexOrThrow(_stmt, "master_package_id")
        val _columnIndexOfAppIds: Int = getColumnIndexOrThrow(_stmt, "app_ids")
        val _columnIndexOfDepotIds: Int = getColumnIndexOrThrow(_stmt, "depot_ids")
        val _result: MutableList<SteamLicense> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SteamLicense
          val _tmpPackageId: Int
          _tmpPackageId = _stmt.getLong(_columnIndexOfPackageId).toInt()
          val _tmpLastChangeNumber: Int
          _tmpLastChangeNumber = _stmt.getLong(_columnIndexOfLastChangeNumber).toInt()
          val _tmpTimeCreated: Date
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfTimeCreated)
          _tmpTimeCreated = __friendConverter.fromTimestamp(_tmp)
          val _tmpTimeNextProcess: Date
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfTimeNextProcess)
          _tmpTimeNextProcess = __friendConverter.fromTimestamp(_tmp_1)
          val _tmpMinuteLimit: Int
          _tmpMinuteLimit = _stmt.getLong(_columnIndexOfMinuteLimit).toInt()
          val _tmpMinutesUsed: Int
          _tmpMinutesUsed = _stmt.getLong(_columnIndexOfMinutesUsed).toInt()
          val _tmpPaymentMethod: EPaymentMethod
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfPaymentMethod).toInt()
          _tmpPaymentMethod = __licenseConverter.toPaymentMethod(_tmp_2)
          val _tmpLicenseFlags: EnumSet<ELicenseFlags>
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfLicenseFlags).toInt()
          _tmpLicenseFlags = __licenseConverter.toLicenseFlags(_tmp_3)
          val _tmpPurchaseCode: String
          _tmpPurchaseCode = _stmt.getText(_columnIndexOfPurchaseCode)
          val _tmpLicenseType: ELicenseType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfLicenseType).toInt()
          _tmpLicenseType = __licenseConverter.toLicenseType(_tmp_4)
          val _tmpTerritoryCode: Int
          _tmpTerritoryCode = _stmt.getLong(_columnIndexOfTerritoryCode).toInt()
          val _tmpAccessToken: Long
          _tmpAccessToken = _stmt.getLong(_columnIndexOfAccessToken)
          val _tmpOwnerAccountId: List<Int>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfOwnerAccountId)
          _tmpOwnerAccountId = __licenseConverter.toIntList(_tmp_5)
          val _tmpMasterPackageID: Int
          _tmpMasterPackageID = _stmt.getLong(_columnIndexOfMasterPackageID).toInt()
          val _tmpAppIds: List<Int>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfAppIds)
          _tmpAppIds = __licenseConverter.toIntList(_tmp_6)
          val _tmpDepotIds: List<Int>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfDepotIds)
          _tmpDepotIds = __licenseConverter.toIntList(_tmp_7)
          _item_1 = SteamLicense(_tmpPackageId,_tmpLastChangeNumber,_tmpTimeCreated,_tmpTimeNextProcess,_tmpMinuteLimit,_tmpMinutesUsed,_tmpPaymentMethod,_tmpLicenseFlags,_tmpPurchaseCode,_tmpLicenseType,_tmpTerritoryCode,_tmpAccessToken,_tmpOwnerAccountId,_tmpMasterPackageID,_tmpAppIds,_tmpDepotIds)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateApps(packageId: Int, appIds: List<Int>) {
    val _sql: String = "UPDATE steam_license SET app_ids = ? WHERE packageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = __licenseConverter.fromIntList(appIds)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, packageId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateDepots(packageId: Int, depotIds: List<Int>) {
    val _sql: String = "UPDATE steam_license SET depot_ids = ? WHERE packageId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: String = __licenseConverter.fromIntList(depotIds)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, packageId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun _deleteStaleLicenses(packageIds: List<Int>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM steam_license WHERE packageId IN (")
    val _inputSize: Int = packageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item in packageIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from steam_license"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
