package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.UserFileInfo
import app.jalmetra.db.converters.UserFileInfoListConverter

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FileChangeListsDao_Impl(
  __db: RoomDatabase,
) : FileChangeListsDao {
  private val __db: RoomDatabase

  private val __userFileInfoListConverter: UserFileInfoListConverter = UserFileInfoListConverter()

  private val __insertAdapterOfFileChangeLists: EntityInsertAdapter<FileChangeLists>

  private val __deleteAdapterOfFileChangeLists: EntityDeleteOrUpdateAdapter<FileChangeLists>

  private val __updateAdapterOfFileChangeLists: EntityDeleteOrUpdateAdapter<FileChangeLists>
  init {
    this.__db = __db
    this.__insertAdapterOfFileChangeLists = object : EntityInsertAdapter<FileChangeLists>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_file_change_lists` (`appId`,`userFileInfo`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        val _tmp: String? = __userFileInfoListConverter.fromUserFileInfoList(entity.userFileInfo)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
      }
    }
    this.__deleteAdapterOfFileChangeLists = object : EntityDeleteOrUpdateAdapter<FileChangeLists>()
        {
      protected override fun createQuery(): String =
          "DELETE FROM `app_file_change_lists` WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
      }
    }
    this.__updateAdapterOfFileChangeLists = object : EntityDeleteOrUpdateAdapter<FileChangeLists>()
        {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_file_change_lists` SET `appId` = ?,`userFileInfo` = ? WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FileChangeLists) {
        val _tmpAppId: Int? = entity.appId
        if (_tmpAppId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpAppId.toLong())
        }
        val _tmp: String? = __userFileInfoListConverter.fromUserFileInfoList(entity.userFileInfo)
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmp)
        }
        val _tmpAppId_1: Int? = entity.appId
        if (_tmpAppId_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpAppId_1.toLong())
        }
      }
    }
  }

  public override suspend fun insert(fileChangeLists: FileChangeLists): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileChangeLists.insert(_connection, fileChangeLists)
  }

  public override suspend fun insertAll(fileChangeLists: List<FileChangeLists>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFileChangeLists.insert(_connection, fileChangeLists)
  }

  public override suspend fun delete(fileChangeLists: FileChangeLists): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfFileChangeLists.handle(_connection, fileChangeLists)
  }

  public override suspend fun update(fileChangeLists: FileChangeLists): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFileChangeLists.handle(_connection, fileChangeLists)
  }

  public override suspend fun insert(appId: Int, userFileInfo: List<UserFileInfo>): Unit = performInTransactionSuspending(__db) {
    super@FileChangeListsDao_Impl.insert(appId,userFileInfo)
  }

  public override suspend fun getByAppId(appId: Int): FileChangeLists? {
    val _sql: String = "SELECT * FROM app_file_change_lists WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfUserFileInfo: Int = getColumnIndexOrThrow(_stmt, "userFileInfo")
        val _result: FileChangeLists?
        if (_stmt.step()) {
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpUserFileInfo: List<UserFileInfo>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfUserFileInfo)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfUserFileInfo)
          }
          _tmpUserFileInfo = __userFileInfoListConverter.toUserFileInfoList(_tmp) ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.List<app.jalmetra.`data`.UserFileInfo>', but it was NULL.")
          _result = FileChangeLists(_tmpAppId,_tmpUserFileInfo)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<FileChangeLists> {
    val _sql: String = "SELECT * FROM app_file_change_lists"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfUserFileInfo: Int = getColumnIndexOrThrow(_stmt, "userFileInfo")
        val _result: MutableList<FileChangeLists> = mutableListOf()
        while (_stmt.step()) {
          val _item: FileChangeLists
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpUserFileInfo: List<UserFileInfo>
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfUserFileInfo)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfUserFileInfo)
          }
          _tmpUserFileInfo = __userFileInfoListConverter.toUserFileInfoList(_tmp) ?: throw IllegalStateException("Expected NON-NULL 'kotlin.collections.List<app.jalmetra.`data`.UserFileInfo>', but it was NULL.")
          _item = FileChangeLists(_tmpAppId,_tmpUserFileInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByAppId(appId: Int) {
    val _sql: String = "DELETE FROM app_file_change_lists WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateUserFileInfo(appId: Int, newUserFileInfo: List<UserFileInfo>) {
    val _sql: String = "UPDATE app_file_change_lists SET userFileInfo = ? WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __userFileInfoListConverter.fromUserFileInfoList(newUserFileInfo)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from app_file_change_lists"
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
    public fun getRequiredConverters(): List<KClass<*>> {
      return emptyList()
    }
  }
}
