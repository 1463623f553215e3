/*
 * Runs each SteamAppDao query as a hand-bound SQLite statement. One-shot reads and writes go
 * through performSuspending: reads are read-only and outside a transaction, while writes run in a
 * transaction. getAllOfType and getInstalledIds instead return Flows from createFlow, which rerun
 * their query whenever a listed table changes. Every method binds parameters by 1-based index,
 * reads columns by 0-based index in SELECT order, and closes its statement in a finally block so a
 * failing bind or step never leaves it open.
 */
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
    // Column positions 0 to 5 must stay in step with the getters below and with SteamApp's
    // constructor order; installScript is aliased but read by index, so the alias has no effect on
    // the mapping.
    val _sql: String = "SELECT id, name, type, branches, install_script AS installScript, ufs FROM steam_app WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // Only the first matching row is read; no row gives null.
        if (_stmt.step()) {
          // An unknown type code falls back to AppType.invalid: a stored 0x10 matches no entry and
          // maps to invalid, while 0x20 maps to dlc.
          SteamApp(
            _stmt.getLong(0).toInt(),
            _stmt.getText(1),
            AppType.fromCode(_stmt.getLong(2).toInt()),
            SteamApp.branchesFromJson(_stmt.getText(3)),
            _stmt.getText(4),
            _stmt.getText(5),
          )
        } else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllOfType(type: Int): Flow<List<SteamApp>> {
    // Only four columns are selected, so these SteamApp objects are built without installScript or
    // ufs, and rows arrive sorted by name.
    val _sql: String = "SELECT id, name, type, branches FROM steam_app WHERE type = ? ORDER BY name"
    // Subscribed to steam_app only, so any write to that table reruns the query and emits a fresh
    // list, even when the changed row has another type.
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

  public override fun getInstalledIds(): Flow<List<Int>> {
    // The inner join drops apps that have no app_info row, and only rows with is_downloaded = 1
    // count.
    val _sql: String = "SELECT steam_app.id FROM steam_app JOIN app_info ON app_info.id = steam_app.id WHERE app_info.is_downloaded = 1"
    // Both joined tables are observed, so flipping is_downloaded in app_info alone also emits
    // again.
    return createFlow(__db, false, arrayOf("steam_app", "app_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          _result.add(_stmt.getLong(0).toInt())
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertIfMissing(appId: Int, name: String, type: Int) {
    // Columns pair with values by position: the first three values are bound and the rest are
    // fixed zeros or empty strings, so a new column needs a value at the same position. OR IGNORE
    // turns a conflicting insert into a no-op that leaves the existing row untouched.
    val _sql: String =
        "INSERT OR IGNORE INTO steam_app (id, name, type, package_id, owner_account_id, license_flags, received_pics, last_change_number, depots, branches, os_list, release_state, release_date, metacritic_score, metacritic_full_url, logo_hash, logo_small_hash, icon_hash, client_icon_hash, client_tga_hash, small_capsule, header_image, library_assets, primary_genre, review_score, review_percentage, controller_support, demo_of_app_id, developer, publisher, homepage_url, game_manual_url, load_all_before_launch, dlc_app_ids, is_free_app, dlc_for_app_id, must_own_app_to_purchase, dlc_available_on_store, optional_dlc, game_dir, install_script, no_servers, `order`, primary_cache, valid_os_list, third_party_cd_key, visible_only_when_installed, visible_only_when_subscribed, launch_eula_url, require_default_install_folder, content_type, install_dir, use_launch_cmd_line, launch_without_workshop_updates, use_mms, install_script_signature, install_script_override, config, ufs) VALUES (?, ?, ?, 0, '', 0, 0, 0, '', '', 0, 0, 0, 0, '', '', '', '', '', '', '', '', '', 0, 0, 0, 0, 0, '', '', '', '', 0, '', 0, 0, 0, 0, 0, '', '', 0, 0, 0, 0, 0, 0, 0, '', 0, 0, '', 0, 0, 0, '', 0, '', '')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        _stmt.bindText(2, name)
        _stmt.bindLong(3, type.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAppInfo(appId: Int, name: String, type: Int, branches: String, ufs: String) {
    // Overwrites only name, type, branches and ufs; with no row for appId nothing changes and no
    // error is raised.
    val _sql: String = "UPDATE steam_app SET name = ?, type = ?, branches = ?, ufs = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        _stmt.bindLong(2, type.toLong())
        _stmt.bindText(3, branches)
        _stmt.bindText(4, ufs)
        _stmt.bindLong(5, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setEnabledWorkshopItemIds(appId: Int, ids: String) {
    val _sql: String = "UPDATE steam_app SET enabled_workshop_item_ids = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Stored as a single text value, which getEnabledWorkshopItemIds reads back unchanged.
        _stmt.bindText(1, ids)
        _stmt.bindLong(2, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Any nonzero stored value reads as true, not only the 1 that setWorkshopDownloadPending writes.
   */
  public override suspend fun isWorkshopDownloadPending(appId: Int): Boolean {
    val _sql: String = "SELECT workshop_download_pending FROM steam_app WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, appId.toLong())
        // No row reads as false.
        _stmt.step() && _stmt.getLong(0) != 0L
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
        // The flag is stored as an integer: 1 for pending, 0 otherwise.
        _stmt.bindLong(1, if (pending) 1L else 0L)
        _stmt.bindLong(2, appId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty, because none of these queries needs a Room type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
