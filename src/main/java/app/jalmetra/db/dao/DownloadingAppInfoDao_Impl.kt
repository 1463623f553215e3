/*
 * Implements DownloadingAppInfoDao over downloading_app_info, where each row holds an app id, its
 * DLC ids and a branch. Inserts go through an INSERT OR REPLACE adapter. getAll and
 * getDownloadingApp share one query helper, and the two deletes each run a single statement in a
 * transaction. The DLC list passes through LicenseConverter in both directions, so stored text and
 * read lists stay in the same JSON form.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.DownloadingAppInfo
import app.jalmetra.db.converters.LicenseConverter
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class DownloadingAppInfoDao_Impl(
  __db: RoomDatabase,
) : DownloadingAppInfoDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDownloadingAppInfo: EntityInsertAdapter<DownloadingAppInfo>

  /** The DLC id list is stored in LicenseConverter's text form. */
  private val __licenseConverter: LicenseConverter = LicenseConverter()
  init {
    this.__db = __db
    // On a key conflict, the new row replaces the old one and no error is raised.
    this.__insertAdapterOfDownloadingAppInfo = object : EntityInsertAdapter<DownloadingAppInfo>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `downloading_app_info` (`appId`,`dlcAppIds`,`branch`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DownloadingAppInfo) {
        statement.bindLong(1, entity.appId.toLong())
        // The list is stored as JSON text; for example, [10, 20] becomes "[10,20]".
        statement.bindText(2, __licenseConverter.fromIntList(entity.dlcAppIds))
        statement.bindText(3, entity.branch)
      }
    }
  }

  public override suspend fun insert(appInfo: DownloadingAppInfo): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDownloadingAppInfo.insert(_connection, appInfo)
  }

  /**
   * Passing null leaves the statement unbound, which matches SQL with no placeholder.
   */
  public override suspend fun getAll(): List<DownloadingAppInfo> = query("SELECT * FROM downloading_app_info", null)

  public override suspend fun getDownloadingApp(appId: Int): DownloadingAppInfo? =
      query("SELECT * FROM downloading_app_info where appId = ?", appId).firstOrNull()

  /**
   * Binds appId at position 1 only when it is given, so SQL with a ? must be paired with a
   * non-null appId. The statement is closed in the finally block.
   */
  private suspend fun query(_sql: String, appId: Int?): List<DownloadingAppInfo> =
      performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      if (appId != null) _stmt.bindLong(1, appId.toLong())
      val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
      val _columnIndexOfDlcAppIds: Int = getColumnIndexOrThrow(_stmt, "dlcAppIds")
      val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
      val _result: MutableList<DownloadingAppInfo> = mutableListOf()
      while (_stmt.step()) {
        // A blank dlcAppIds value reads back as an empty list, because toIntList returns
        // emptyList() for blank text.
        _result.add(DownloadingAppInfo(
          appId = _stmt.getLong(_columnIndexOfAppId).toInt(),
          dlcAppIds = __licenseConverter.toIntList(_stmt.getText(_columnIndexOfDlcAppIds)),
          branch = _stmt.getText(_columnIndexOfBranch),
        ))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deleting an app with no row is a no-op.
   */
  public override suspend fun deleteApp(appId: Int) {
    val _sql: String = "DELETE FROM downloading_app_info where appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from downloading_app_info"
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
    /**
     * Empty, because the one converter this class uses is built in place as a field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
