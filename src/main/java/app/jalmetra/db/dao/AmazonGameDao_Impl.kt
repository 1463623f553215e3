/*
 * Implements AmazonGameDao on Room's connection API. Each one-shot read runs through
 * performSuspending as read-only with no transaction, and each write runs as writable inside a
 * transaction. getAll instead builds a Flow watching amazon_games, so it re-queries whenever that
 * table changes. Every read hands its prepared statement to readGames, which maps rows by column
 * name and closes the statement.
 */
package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.AmazonGame
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class AmazonGameDao_Impl(
  __db: RoomDatabase,
) : AmazonGameDao {
  private val __db: RoomDatabase
  init {
    this.__db = __db
  }

  public override suspend fun getInstalledGames(): List<AmazonGame> {
    val _sql: String = "SELECT * FROM amazon_games WHERE is_installed = 1 ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection -> readGames(_connection.prepare(_sql)) }
  }

  /**
   * createFlow is given "amazon_games" as its table list, so a write to that table makes the Flow
   * emit a fresh list.
   */
  public override fun getAll(): Flow<List<AmazonGame>> {
    val _sql: String = "SELECT * FROM amazon_games ORDER BY title ASC"
    return createFlow(__db, false, arrayOf("amazon_games")) { _connection -> readGames(_connection.prepare(_sql)) }
  }

  /**
   * Binds the id as a long at position 1; firstOrNull gives null when no row matches, and the
   * first row when several do.
   */
  public override suspend fun getByAppId(appId: Int): AmazonGame? {
    val _sql: String = "SELECT * FROM amazon_games WHERE app_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      readGames(_connection.prepare(_sql).also { it.bindLong(1, appId.toLong()) }).firstOrNull()
    }
  }

  public override suspend fun getByProductId(productId: String): AmazonGame? {
    val _sql: String = "SELECT * FROM amazon_games WHERE product_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      readGames(_connection.prepare(_sql).also { it.bindText(1, productId) }).firstOrNull()
    }
  }

  /**
   * productId is bound twice: at 1 as the inserted value and at 6 for the NOT EXISTS check. Both
   * positions must carry the same value for the guard to test the row being added.
   */
  public override suspend fun insertIfMissing(productId: String, entitlementId: String, title: String, downloadSize: Long, installSize: Long) {
    val _sql: String = "INSERT INTO amazon_games (product_id, entitlement_id, title, is_installed, install_path, art_url, purchased_date, download_size, install_size, product_json) " +
      "SELECT ?, ?, ?, 0, '', '', '', ?, ?, '' WHERE NOT EXISTS (SELECT 1 FROM amazon_games WHERE product_id = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, productId)
        _stmt.bindText(2, entitlementId)
        _stmt.bindText(3, title)
        _stmt.bindLong(4, downloadSize)
        _stmt.bindLong(5, installSize)
        _stmt.bindText(6, productId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setInstalled(productId: String, installed: Boolean, installPath: String) {
    val _sql: String = "UPDATE amazon_games SET is_installed = ?, install_path = ? WHERE product_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The Boolean is stored as 1 or 0, which is what getInstalledGames filters on.
        _stmt.bindLong(1, if (installed) 1L else 0L)
        _stmt.bindText(2, installPath)
        _stmt.bindText(3, productId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes ownership of the statement and closes it even if a column lookup or the mapping throws,
   * so callers pass a freshly prepared statement and never reuse it. getColumnIndexOrThrow needs
   * all 19 columns in the result, which SELECT * provides. Indices are resolved once, before the
   * loop steps through the rows.
   */
  private fun readGames(_stmt: SQLiteStatement): List<AmazonGame> {
      return try {
        val _c = { name: String -> getColumnIndexOrThrow(_stmt, name) }
        val _appId = _c("app_id"); val _productId = _c("product_id"); val _entitlementId = _c("entitlement_id")
        val _title = _c("title"); val _isInstalled = _c("is_installed"); val _installPath = _c("install_path")
        val _artUrl = _c("art_url"); val _heroUrl = _c("hero_url"); val _purchasedDate = _c("purchased_date")
        val _developer = _c("developer"); val _publisher = _c("publisher"); val _releaseDate = _c("release_date")
        val _downloadSize = _c("download_size"); val _installSize = _c("install_size"); val _versionId = _c("version_id")
        val _productSku = _c("product_sku"); val _lastPlayed = _c("last_played")
        val _playTimeMinutes = _c("play_time_minutes"); val _productJson = _c("product_json")
        val _result: MutableList<AmazonGame> = mutableListOf()
        while (_stmt.step()) {
          // Any non-zero is_installed reads as true, and app_id is read as a long and narrowed to
          // Int.
          _result.add(AmazonGame(
            appId = _stmt.getLong(_appId).toInt(),
            productId = _stmt.getText(_productId),
            entitlementId = _stmt.getText(_entitlementId),
            title = _stmt.getText(_title),
            isInstalled = _stmt.getLong(_isInstalled).toInt() != 0,
            installPath = _stmt.getText(_installPath),
            artUrl = _stmt.getText(_artUrl),
            heroUrl = _stmt.getText(_heroUrl),
            purchasedDate = _stmt.getText(_purchasedDate),
            developer = _stmt.getText(_developer),
            publisher = _stmt.getText(_publisher),
            releaseDate = _stmt.getText(_releaseDate),
            downloadSize = _stmt.getLong(_downloadSize),
            installSize = _stmt.getLong(_installSize),
            versionId = _stmt.getText(_versionId),
            productSku = _stmt.getText(_productSku),
            lastPlayed = _stmt.getLong(_lastPlayed),
            playTimeMinutes = _stmt.getLong(_playTimeMinutes),
            productJson = _stmt.getText(_productJson),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
  }

  public companion object {
    /**
     * Empty, because every column maps directly to a String, Long, Int or Boolean without a type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
