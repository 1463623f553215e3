package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.EpicGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  private val __db: RoomDatabase

  private val __gOGConverter: GOGConverter = GOGConverter()

  private val __appConverter: AppConverter = AppConverter()

  private val __insertAdapterOfEpicGame: EntityInsertAdapter<EpicGame>

  private val __deleteAdapterOfEpicGame: EntityDeleteOrUpdateAdapter<EpicGame>

  private val __updateAdapterOfEpicGame: EntityDeleteOrUpdateAdapter<EpicGame>

  init {
    // The constructor parameter shadows the field, so the explicit this is what stores it.
    this.__db = __db
    this.__insertAdapterOfEpicGame = object : EntityInsertAdapter<EpicGame>() {
      // REPLACE deletes any row that conflicts on a unique key and writes every column from the
      // entity, so re-inserting a known game overwrites is_installed, install_path and play_time
      // too. nullif turns an id of 0 into NULL.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `epic_games` (`id`,`catalog_id`,`app_name`,`title`,`namespace`,`developer`,`publisher`,`is_installed`,`install_path`,`platform`,`version`,`executable`,`install_size`,`download_size`,`art_cover`,`art_square`,`art_logo`,`art_portrait`,`can_run_offline`,`requires_ot`,`cloud_save_enabled`,`save_folder`,`third_party_managed_app`,`is_ea_managed`,`is_dlc`,`base_game_app_name`,`description`,`release_date`,`genres`,`tags`,`last_played`,`play_time`,`type`,`eos_catalog_item_id`,`eos_app_id`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes must follow the column order in createQuery. Adding or moving a column
      // means renumbering every later bind here and in the update adapter.
      protected override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.catalogId)
        statement.bindText(3, entity.appName)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.namespace)
        statement.bindText(6, entity.developer)
        statement.bindText(7, entity.publisher)
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.installPath)
        statement.bindText(10, entity.platform)
        statement.bindText(11, entity.version)
        statement.bindText(12, entity.executable)
        statement.bindLong(13, entity.installSize)
        statement.bindLong(14, entity.downloadSize)
        statement.bindText(15, entity.artCover)
        statement.bindText(16, entity.artSquare)
        statement.bindText(17, entity.artLogo)
        statement.bindText(18, entity.artPortrait)
        val _tmp_1: Int = if (entity.canRunOffline) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.requiresOT) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.cloudSaveEnabled) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        statement.bindText(22, entity.saveFolder)
        statement.bindText(23, entity.thirdPartyManagedApp)
        val _tmp_4: Int = if (entity.isEAManaged) 1 else 0
        statement.bindLong(24, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDLC) 1 else 0
        statement.bindLong(25, _tmp_5.toLong())
        statement.bindText(26, entity.baseGameAppName)
        statement.bindText(27, entity.description)
        statement.bindText(28, entity.releaseDate)
        // Lists are stored as one text column through the converter and must be read back with its
        // matching decoder.
        val _tmp_6: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(29, _tmp_6)
        val _tmp_7: String = __gOGConverter.fromStringList(entity.tags)
        statement.bindText(30, _tmp_7)
        statement.bindLong(31, entity.lastPlayed)
        statement.bindLong(32, entity.playTime)
        // The enum is stored as the integer AppConverter returns, so reordering or renumbering its
        // values changes what existing rows mean.
        statement.bindLong(33, __appConverter.fromAppType(entity.type))
        statement.bindText(34, entity.eosCatalogItemId)
        statement.bindText(35, entity.eosAppId)
      }
    }
    this.__deleteAdapterOfEpicGame = EpicGameDao_Impl2()
    this.__updateAdapterOfEpicGame = object : EntityDeleteOrUpdateAdapter<EpicGame>() {
      // A game with no matching id updates nothing and raises no error. A constraint failure
      // aborts just this statement.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `epic_games` SET `id` = ?,`catalog_id` = ?,`app_name` = ?,`title` = ?,`namespace` = ?,`developer` = ?,`publisher` = ?,`is_installed` = ?,`install_path` = ?,`platform` = ?,`version` = ?,`executable` = ?,`install_size` = ?,`download_size` = ?,`art_cover` = ?,`art_square` = ?,`art_logo` = ?,`art_portrait` = ?,`can_run_offline` = ?,`requires_ot` = ?,`cloud_save_enabled` = ?,`save_folder` = ?,`third_party_managed_app` = ?,`is_ea_managed` = ?,`is_dlc` = ?,`base_game_app_name` = ?,`description` = ?,`release_date` = ?,`genres` = ?,`tags` = ?,`last_played` = ?,`play_time` = ?,`type` = ?,`eos_catalog_item_id` = ?,`eos_app_id` = ? WHERE `id` = ?"

      // Index 1 rewrites id with its own value. Index 36 binds the same id for the WHERE clause,
      // so the row key never changes through update.
      protected override fun bind(statement: SQLiteStatement, entity: EpicGame) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.catalogId)
        statement.bindText(3, entity.appName)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.namespace)
        statement.bindText(6, entity.developer)
        statement.bindText(7, entity.publisher)
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.installPath)
        statement.bindText(10, entity.platform)
        statement.bindText(11, entity.version)
        statement.bindText(12, entity.executable)
        statement.bindLong(13, entity.installSize)
        statement.bindLong(14, entity.downloadSize)
        statement.bindText(15, entity.artCover)
        statement.bindText(16, entity.artSquare)
        statement.bindText(17, entity.artLogo)
        statement.bindText(18, entity.artPortrait)
        val _tmp_1: Int = if (entity.canRunOffline) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.requiresOT) 1 else 0
        statement.bindLong(20, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.cloudSaveEnabled) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        statement.bindText(22, entity.saveFolder)
        statement.bindText(23, entity.thirdPartyManagedApp)
        val _tmp_4: Int = if (entity.isEAManaged) 1 else 0
        statement.bindLong(24, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.isDLC) 1 else 0
        statement.bindLong(25, _tmp_5.toLong())
        statement.bindText(26, entity.baseGameAppName)
        statement.bindText(27, entity.description)
        statement.bindText(28, entity.releaseDate)
        val _tmp_6: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(29, _tmp_6)
        val _tmp_7: String = __gOGConverter.fromStringList(entity.tags)
        statement.bindText(30, _tmp_7)
        statement.bindLong(31, entity.lastPlayed)
        statement.bindLong(32, entity.playTime)
        statement.bindLong(33, __appConverter.fromAppType(entity.type))
        statement.bindText(34, entity.eosCatalogItemId)
        statement.bindText(35, entity.eosAppId)
        statement.bindLong(36, entity.id.toLong())
      }
    }
  }

  public override suspend fun insert(game: EpicGame): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfEpicGame.insert(_connection, game)
  }

  /**
   * The whole list is written in one write transaction, so a failing element leaves none of the
   * list stored.
   */
  public override suspend fun insertAll(games: List<EpicGame>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfEpicGame.insert(_connection, games)
  }

  public override suspend fun delete(game: EpicGame): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfEpicGame.handle(_connection, game)
  }

  public override suspend fun update(game: EpicGame): Unit = performSuspending(__db, false, true) {
      _connection ->
    __updateAdapterOfEpicGame.handle(_connection, game)
  }

  /**
   * Runs the interface's own body inside one transaction, so all of its reads and writes on the
   * list commit or roll back together.
   */
  public override suspend fun upsertPreservingInstallStatus(games: List<EpicGame>): Unit =
      performInTransactionSuspending(__db) {
    super@EpicGameDao_Impl.upsertPreservingInstallStatus(games)
  }

  public companion object {
    /**
     * The converters are created directly as fields, so nothing has to be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
