/*
 * Keeps one change number per app in the app_change_numbers table, matched by appId, as the Room
 * implementation of ChangeNumbersDao. Three entity adapters are built once in init. Each holds an
 * SQL statement and binds entity fields to its placeholders, and the entity methods pass a
 * connection to them. The query methods prepare their own statement, bind arguments by 1-based
 * index, step it and close it in finally. Every call goes through performSuspending: the two
 * SELECTs run read-only outside a transaction, and the writes run on a writable connection inside
 * one.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.ChangeNumbers
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ChangeNumbersDao_Impl(
  __db: RoomDatabase,
) : ChangeNumbersDao {
  /**
   * Shared by every method as the source of connections and transactions.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfChangeNumbers: EntityInsertAdapter<ChangeNumbers>

  private val __deleteAdapterOfChangeNumbers: EntityDeleteOrUpdateAdapter<ChangeNumbers>

  private val __updateAdapterOfChangeNumbers: EntityDeleteOrUpdateAdapter<ChangeNumbers>
  init {
    this.__db = __db
    // OR REPLACE makes inserting an appId that already has a row overwrite that row instead of
    // failing.
    this.__insertAdapterOfChangeNumbers = object : EntityInsertAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `app_change_numbers` (`appId`,`changeNumber`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          // SQLite binds integers as Long, so the Int id is widened here and narrowed back with
          // toInt when read.
          statement.bindLong(1, entity.appId.toLong())
        }
        if (entity.changeNumber == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, entity.changeNumber)
        }
      }
    }
    // Only appId is bound, so any entity with the same appId removes the row whatever its
    // changeNumber holds.
    this.__deleteAdapterOfChangeNumbers = object : EntityDeleteOrUpdateAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String = "DELETE FROM `app_change_numbers` WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.appId.toLong())
        }
      }
    }
    // OR ABORT stops this statement on a constraint violation and raises an error.
    this.__updateAdapterOfChangeNumbers = object : EntityDeleteOrUpdateAdapter<ChangeNumbers>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `app_change_numbers` SET `appId` = ?,`changeNumber` = ? WHERE `appId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChangeNumbers) {
        if (entity.appId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, entity.appId.toLong())
        }
        if (entity.changeNumber == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, entity.changeNumber)
        }
        // The key is bound a second time for the WHERE clause; because both copies come from the
        // same entity, an update never moves a row to another appId.
        if (entity.appId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.appId.toLong())
        }
      }
    }
  }

  public override suspend fun insert(changeNumber: ChangeNumbers): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChangeNumbers.insert(_connection, changeNumber)
  }

  /**
   * The whole list is inserted inside one transaction, so a failure partway rolls back the rows
   * before it.
   */
  public override suspend fun insertAll(changeNumbers: List<ChangeNumbers>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChangeNumbers.insert(_connection, changeNumbers)
  }

  public override suspend fun delete(changeNumber: ChangeNumbers): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfChangeNumbers.handle(_connection, changeNumber)
  }

  /**
   * An entity whose appId has no row changes nothing and raises no error; the affected-row count
   * from handle is discarded.
   */
  public override suspend fun update(changeNumber: ChangeNumbers): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfChangeNumbers.handle(_connection, changeNumber)
  }

  /**
   * Runs the interface's own body for this overload inside one transaction, so every write it
   * makes commits or rolls back together.
   */
  public override suspend fun insert(appId: Int, changeNumber: Long): Unit = performInTransactionSuspending(__db) {
    super@ChangeNumbersDao_Impl.insert(appId, changeNumber)
  }

  public override suspend fun getByAppId(appId: Int): ChangeNumbers? {
    val _sql: String = "SELECT * FROM app_change_numbers WHERE appId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, appId.toLong())
        // Looks the columns up by name and throws if either is missing from the result set.
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfChangeNumber: Int = getColumnIndexOrThrow(_stmt, "changeNumber")
        val _result: ChangeNumbers?
        if (_stmt.step()) {
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpChangeNumber: Long?
          if (_stmt.isNull(_columnIndexOfChangeNumber)) {
            _tmpChangeNumber = null
          } else {
            _tmpChangeNumber = _stmt.getLong(_columnIndexOfChangeNumber)
          }
          _result = ChangeNumbers(
            appId = _tmpAppId,
            changeNumber = _tmpChangeNumber,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list when the table is empty; rows come in whatever order SQLite yields them.
   */
  public override suspend fun getAll(): List<ChangeNumbers> {
    val _sql: String = "SELECT * FROM app_change_numbers"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAppId: Int = getColumnIndexOrThrow(_stmt, "appId")
        val _columnIndexOfChangeNumber: Int = getColumnIndexOrThrow(_stmt, "changeNumber")
        val _result: MutableList<ChangeNumbers> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChangeNumbers
          val _tmpAppId: Int?
          if (_stmt.isNull(_columnIndexOfAppId)) {
            _tmpAppId = null
          } else {
            _tmpAppId = _stmt.getLong(_columnIndexOfAppId).toInt()
          }
          val _tmpChangeNumber: Long?
          if (_stmt.isNull(_columnIndexOfChangeNumber)) {
            _tmpChangeNumber = null
          } else {
            _tmpChangeNumber = _stmt.getLong(_columnIndexOfChangeNumber)
          }
          _item = ChangeNumbers(
            appId = _tmpAppId,
            changeNumber = _tmpChangeNumber,
          )
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an appId that has no row is a no-op.
   */
  public override suspend fun deleteByAppId(appId: Int) {
    val _sql: String = "DELETE FROM app_change_numbers WHERE appId = ?"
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

  /**
   * Changes only an existing row and never inserts one; for example, updateChangeNumber(7, 42)
   * binds 42 at position 1 and 7 at position 2, so it touches only appId 7.
   */
  public override suspend fun updateChangeNumber(appId: Int, newChangeNumber: Long) {
    val _sql: String = "UPDATE app_change_numbers SET changeNumber = ? WHERE appId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, newChangeNumber)
        _argIndex = 2
        _stmt.bindLong(_argIndex, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table in a single statement inside a write transaction.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE from app_change_numbers"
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
     * Both columns map straight to SQLite integers, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
