package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.`data`.SteamApp
import app.jalmetra.enums.AppType
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class SteamAppDao_Impl(
  __db: RoomDatabase,
) : SteamAppDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public override suspend fun getEnabledWorkshopItemIds(appId: Int): String? {
    val _sql: String = "SELECT enabled_workshop_item_ids FROM steam_app WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // No row, or a NULL in the first column, reads as null.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getText(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getApp(appId: Int): SteamApp? {
    val _sql: String = "SELECT id, name, type, branches FROM steam_app WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        if (_stmt.step()) {
          SteamApp(
            _stmt.getLong(0).toInt(),
            _stmt.getText(1),
            AppType.fromCode(_stmt.getLong(2).toInt()),
            SteamApp.branchesFromJson(_stmt.getText(3)),
          )
        } else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllOfType(type: Int): Flow<List<SteamApp>> {
    val _sql: String = "SELECT id, name, type, branches FROM steam_app WHERE type = ? ORDER BY name"
    return createFlow(__db, false, arrayOf("steam_app")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, type.toLong())
        val _result: MutableList<SteamApp> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            SteamApp(
              _stmt.getLong(0).toInt(),
              _stmt.getText(1),
              AppType.fromCode(_stmt.getLong(2).toInt()),
              SteamApp.branchesFromJson(_stmt.getText(3)),
            ),
          )
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setWorkshopDownloadPending(appId: Int, pending: Boolean) {
    val _sql: String = "UPDATE steam_app SET workshop_download_pending = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, if (pending) 1L else 0L)
        _stmt.bindLong(2, appId.toLong())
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
