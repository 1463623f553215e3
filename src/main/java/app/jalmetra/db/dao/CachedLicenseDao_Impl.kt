/*
 * Implements CachedLicenseDao over the cached_license table, where each row holds an id and a
 * license JSON string. Both inserts share one INSERT OR REPLACE adapter, so a row whose id is
 * already stored is overwritten. getAll reads every row, and deleteAll empties the table. Reads
 * run read-only, and writes run inside a transaction.
 */
package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.CachedLicense
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class CachedLicenseDao_Impl(
  __db: RoomDatabase,
) : CachedLicenseDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCachedLicense: EntityInsertAdapter<CachedLicense>
  init {
    this.__db = __db
    this.__insertAdapterOfCachedLicense = object : EntityInsertAdapter<CachedLicense>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns the next id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `cached_license` (`id`,`license_json`) VALUES (nullif(?, 0),?)"

      // Position 1 takes the id, which the query's nullif turns into NULL when it is 0, and
      // position 2 takes the JSON text.
      protected override fun bind(statement: SQLiteStatement, entity: CachedLicense) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.licenseJson)
      }
    }
  }

  /**
   * The whole list is written inside one transaction, and each element goes through the same
   * replace-on-conflict statement.
   */
  public override suspend fun insertAll(licenses: List<CachedLicense>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLicense.insert(_connection, licenses)
  }

  public override suspend fun insert(license: CachedLicense): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedLicense.insert(_connection, license)
  }

  /**
   * The query has no ORDER BY, so the row order is whatever SQLite returns.
   */
  public override suspend fun getAll(): List<CachedLicense> {
    val _sql: String = "SELECT * FROM cached_license"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLicenseJson: Int = getColumnIndexOrThrow(_stmt, "license_json")
        val _result: MutableList<CachedLicense> = mutableListOf()
        while (_stmt.step()) {
          _result.add(CachedLicense(
            id = _stmt.getLong(_columnIndexOfId).toInt(),
            licenseJson = _stmt.getText(_columnIndexOfLicenseJson),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row in a single statement inside a transaction.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM cached_license"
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
