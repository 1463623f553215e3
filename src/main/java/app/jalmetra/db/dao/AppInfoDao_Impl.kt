/*
 * Implements AppInfoDao on a RoomDatabase by binding AppInfo fields to SQL statements and turning
 * result rows back into AppInfo objects. Inserts and updates go through two adapters built once in
 * init. Each read and delete prepares its own statement per call and closes it in a finally block.
 * Every method runs inside performSuspending, whose flags ask for a read-only connection for
 * queries and a writable connection inside a transaction for changes. Both depot lists are stored
 * as text through one LicenseConverter instance, so the same conversion serves writes and reads.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.AppInfo
import app.jalmetra.db.converters.LicenseConverter
import kotlin.reflect.KClass

/**
 * Both adapters' placeholders and every row reader use the column set id, is_downloaded,
 * downloaded_depots, dlc_depots, branch, recovered_install_size_bytes, custom_install_path, so
 * adding a column means changing each query, each bind method and each reader together.
 */
@Suppress("CAST_NEVER_SUCCEEDS")
public class AppInfoDao_Impl(
  __db: RoomDatabase,
) : AppInfoDao {
  private val __db: RoomDatabase

  /**
   * Reused by insert and insertAll, so the statement text and binding logic are defined in one
   * place.
   */
  private val __insertAdapterOfAppInfo: EntityInsertAdapter<AppInfo>

  /**
   * Shared by the bind and read paths: fromIntList turns a depot list into the text stored in its
   * column and toIntList turns that text back into a list.
   */
  private val __licenseConverter: LicenseConverter = LicenseConverter()

  /**
   * Used only by update; see the WHERE clause below for how the target row is chosen.
   */
  private val __updateAdapterOfAppInfo: EntityDeleteOrUpdateAdapter<AppInfo>
  init {
    this.__db = __db
    this.__insertAdapterOfAppInfo = object : EntityInsertAdapter<AppInfo>() {
      // OR REPLACE removes any row the new one conflicts with before writing, so insert also works
      // as an upsert rather than failing on an existing row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_info` (`id`,`is_downloaded`,`downloaded_depots`,`dlc_depots`,`branch`,`recovered_install_size_bytes`,`custom_install_path`) VALUES (?,?,?,?,?,?,?)"

      // Placeholder positions 1 to 7 follow the column order in the query above; SQLite
      // placeholders start at 1.
      protected override fun bind(statement: SQLiteStatement, entity: AppInfo) {
        statement.bindLong(1, entity.id.toLong())
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1, false
        // becomes 0.
        val _tmp: Int = if (entity.isDownloaded) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // The depot lists become single text values so they fit in one column each.
        val _tmp_1: String = __licenseConverter.fromIntList(entity.downloadedDepots)
        statement.bindText(3, _tmp_1)
        val _tmp_2: String = __licenseConverter.fromIntList(entity.dlcDepots)
        statement.bindText(4, _tmp_2)
        statement.bindText(5, entity.branch)
        statement.bindLong(6, entity.recoveredInstallSizeBytes)
        statement.bindText(7, entity.customInstallPath)
      }
    }
    this.__updateAdapterOfAppInfo = object : EntityDeleteOrUpdateAdapter<AppInfo>() {
      // Unlike insert, this only changes an existing row; if no row has the entity's id, nothing
      // is written and no row is added.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_info` SET `id` = ?,`is_downloaded` = ?,`downloaded_depots` = ?,`dlc_depots` = ?,`branch` = ?,`recovered_install_size_bytes` = ?,`custom_install_path` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AppInfo) {
        statement.bindLong(1, entity.id.toLong())
        val _tmp: Int = if (entity.isDownloaded) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmp_1: String = __licenseConverter.fromIntList(entity.downloadedDepots)
        statement.bindText(3, _tmp_1)
        val _tmp_2: String = __licenseConverter.fromIntList(entity.dlcDepots)
        statement.bindText(4, _tmp_2)
        statement.bindText(5, entity.branch)
        statement.bindLong(6, entity.recoveredInstallSizeBytes)
        statement.bindText(7, entity.customInstallPath)
        // The eighth placeholder fills the WHERE clause with the same id written to the id column,
        // so the row's key stays unchanged, e.g. id 730 is bound at positions 1 and 8.
        statement.bindLong(8, entity.id.toLong())
      }
    }
  }

  /**
   * The flags request a writable connection and a transaction, as do every other write method
   * here.
   */
  public override suspend fun insert(appInfo: AppInfo): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfAppInfo.insert(_connection, appInfo)
  }

  /**
   * The whole list is written in one transaction through the same replacing statement; an empty
   * list writes nothing.
   */
  public override suspend fun insertAll(appInfos: List<AppInfo>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppInfo.insert(_connection, appInfos)
  }

  /**
   * handle runs the UPDATE bound from this entity against the given connection.
   */
  public override suspend fun update(appInfo: AppInfo): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfAppInfo.handle(_connection, appInfo)
  }

  public override suspend fun getInstalledApp(appId: Int): AppInfo? {
    val _sql: String = "SELECT * FROM app_info WHERE id = ?"
    // Read-only connection and no transaction, the pattern shared by all three query methods.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Index 1 fills the single placeholder for the id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // Columns are found by name rather than position, so the order SELECT * returns does not
        // matter; a missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfRecoveredInstallSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "recovered_install_size_bytes")
        val _columnIndexOfCustomInstallPath: Int = getColumnIndexOrThrow(_stmt, "custom_install_path")
        val _result: AppInfo?
        if (_stmt.step()) {
          val _tmpId: Int
          // The value was written from an Int, so narrowing the stored Long back to Int
          // round-trips it.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsDownloaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDownloaded).toInt()
          // Any nonzero value counts as true, e.g. a stored 2 also reads as true.
          _tmpIsDownloaded = _tmp != 0
          val _tmpDownloadedDepots: List<Int>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDownloadedDepots)
          // The text written by fromIntList is turned back into the depot list.
          _tmpDownloadedDepots = __licenseConverter.toIntList(_tmp_1)
          val _tmpDlcDepots: List<Int>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDlcDepots)
          _tmpDlcDepots = __licenseConverter.toIntList(_tmp_2)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpRecoveredInstallSizeBytes: Long
          _tmpRecoveredInstallSizeBytes = _stmt.getLong(_columnIndexOfRecoveredInstallSizeBytes)
          val _tmpCustomInstallPath: String
          _tmpCustomInstallPath = _stmt.getText(_columnIndexOfCustomInstallPath)
          _result = AppInfo(
            id = _tmpId,
            isDownloaded = _tmpIsDownloaded,
            downloadedDepots = _tmpDownloadedDepots,
            dlcDepots = _tmpDlcDepots,
            branch = _tmpBranch,
            recoveredInstallSizeBytes = _tmpRecoveredInstallSizeBytes,
            customInstallPath = _tmpCustomInstallPath,
          )
        } else {
          // No row with this id gives null instead of throwing.
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of app_info, or an empty list when the table is empty.
   */
  public override suspend fun getAll(): List<AppInfo> {
    val _sql: String = "SELECT * FROM app_info"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfRecoveredInstallSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "recovered_install_size_bytes")
        val _columnIndexOfCustomInstallPath: Int = getColumnIndexOrThrow(_stmt, "custom_install_path")
        val _result: MutableList<AppInfo> = mutableListOf()
        // Each call to step moves to the next row and returns false once rows run out, ending the
        // loop.
        while (_stmt.step()) {
          val _item: AppInfo
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsDownloaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDownloaded).toInt()
          _tmpIsDownloaded = _tmp != 0
          val _tmpDownloadedDepots: List<Int>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDownloadedDepots)
          _tmpDownloadedDepots = __licenseConverter.toIntList(_tmp_1)
          val _tmpDlcDepots: List<Int>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDlcDepots)
          _tmpDlcDepots = __licenseConverter.toIntList(_tmp_2)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpRecoveredInstallSizeBytes: Long
          _tmpRecoveredInstallSizeBytes = _stmt.getLong(_columnIndexOfRecoveredInstallSizeBytes)
          val _tmpCustomInstallPath: String
          _tmpCustomInstallPath = _stmt.getText(_columnIndexOfCustomInstallPath)
          _item = AppInfo(
            id = _tmpId,
            isDownloaded = _tmpIsDownloaded,
            downloadedDepots = _tmpDownloadedDepots,
            dlcDepots = _tmpDlcDepots,
            branch = _tmpBranch,
            recoveredInstallSizeBytes = _tmpRecoveredInstallSizeBytes,
            customInstallPath = _tmpCustomInstallPath,
          )
          // Rows are added in the order SQLite returns them; the query has no ORDER BY, so that
          // order is not set by this code.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query, binding and row mapping as getInstalledApp.
   */
  public override suspend fun get(appId: Int): AppInfo? {
    val _sql: String = "SELECT * FROM app_info WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfIsDownloaded: Int = getColumnIndexOrThrow(_stmt, "is_downloaded")
        val _columnIndexOfDownloadedDepots: Int = getColumnIndexOrThrow(_stmt, "downloaded_depots")
        val _columnIndexOfDlcDepots: Int = getColumnIndexOrThrow(_stmt, "dlc_depots")
        val _columnIndexOfBranch: Int = getColumnIndexOrThrow(_stmt, "branch")
        val _columnIndexOfRecoveredInstallSizeBytes: Int = getColumnIndexOrThrow(_stmt,
            "recovered_install_size_bytes")
        val _columnIndexOfCustomInstallPath: Int = getColumnIndexOrThrow(_stmt, "custom_install_path")
        val _result: AppInfo?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpIsDownloaded: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDownloaded).toInt()
          _tmpIsDownloaded = _tmp != 0
          val _tmpDownloadedDepots: List<Int>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfDownloadedDepots)
          _tmpDownloadedDepots = __licenseConverter.toIntList(_tmp_1)
          val _tmpDlcDepots: List<Int>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfDlcDepots)
          _tmpDlcDepots = __licenseConverter.toIntList(_tmp_2)
          val _tmpBranch: String
          _tmpBranch = _stmt.getText(_columnIndexOfBranch)
          val _tmpRecoveredInstallSizeBytes: Long
          _tmpRecoveredInstallSizeBytes = _stmt.getLong(_columnIndexOfRecoveredInstallSizeBytes)
          val _tmpCustomInstallPath: String
          _tmpCustomInstallPath = _stmt.getText(_columnIndexOfCustomInstallPath)
          _result = AppInfo(
            id = _tmpId,
            isDownloaded = _tmpIsDownloaded,
            downloadedDepots = _tmpDownloadedDepots,
            dlcDepots = _tmpDlcDepots,
            branch = _tmpBranch,
            recoveredInstallSizeBytes = _tmpRecoveredInstallSizeBytes,
            customInstallPath = _tmpCustomInstallPath,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that has no row removes nothing and raises no error.
   */
  public override suspend fun deleteApp(appId: Int): Unit {
    val _sql: String = "DELETE from app_info WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // A single step runs the DELETE; it returns no rows, so the result of step is not used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in app_info in one statement.
   */
  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE from app_info"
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
     * Returns an empty list; this class builds its LicenseConverter itself in the field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
