/*
 * Implements the play-history DAO. The list read re-runs its query on each change to
 * library_play_history. The write binds its two arguments and runs one statement in a transaction.
 */
package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.`data`.LibraryPlayHistory
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class LibraryPlayHistoryDao_Impl(
  private val __db: RoomDatabase,
) : LibraryPlayHistoryDao {
  public override fun getAll(): Flow<List<LibraryPlayHistory>> {
    val _sql: String = "SELECT app_id, last_played FROM library_play_history"
    // false runs the query outside a transaction. The table array is what the flow watches, so a
    // write from setLastPlayed makes it emit a fresh list.
    return createFlow(__db, false, arrayOf("library_play_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<LibraryPlayHistory> = mutableListOf()
        while (_stmt.step()) {
          // Columns are read by position, 0 then 1, so they must keep the SELECT's order.
          _result.add(LibraryPlayHistory(_stmt.getText(0), _stmt.getLong(1)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setLastPlayed(appId: String, lastPlayed: Long) {
    val _sql: String = "INSERT OR REPLACE INTO library_play_history (app_id, last_played) VALUES (?, ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, appId)
        _stmt.bindLong(2, lastPlayed)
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
