/*
 * Stores and reads game records in the SQLite table gog_games through Room, implementing
 * GOGGameDao. Each GOGGame maps to 23 columns: booleans become 1/0 integers, the three string
 * lists pass through GOGConverter, and the type passes through AppConverter as an integer. Each
 * reader that builds a GOGGame reverses those steps. Writes run through performSuspending as
 * writable, transactional work; one-shot reads run read-only without a transaction; the
 * Flow-returning reads use createFlow, so they query again whenever Room reports that gog_games
 * changed. Most list and count queries keep only rows with exclude = 0, while getById and
 * getAllGameIdsIncludingExcluded do not filter.
 */
package app.jalmetra.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.GOGGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements GOGGameDao over one RoomDatabase. The adapters and converters built at construction
 * are reused across calls, and each method opens and closes its own prepared statement, so no
 * per-call state is left on the instance.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GOGGameDao_Impl(
  __db: RoomDatabase,
) : GOGGameDao {
  /**
   * The database that every method passes to performSuspending, createFlow or
   * performInTransactionSuspending; all connections and transactions come from it.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE statement for whole entities; insert and insertAll use it.
   */
  private val __insertAdapterOfGOGGame: EntityInsertAdapter<GOGGame>

  /**
   * Deletes by id only; delete uses it.
   */
  private val __deleteAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>

  /**
   * Rewrites all 23 columns of the row matched by id; update uses it.
   */
  private val __updateAdapterOfGOGGame: EntityDeleteOrUpdateAdapter<GOGGame>

  /**
   * Turns the genres, languages and installedDlcIds lists into one text value each and back again.
   * The write adapters and all row readers share this one instance, so a change to its format
   * changes both directions at once.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  /**
   * Maps AppType to the integer stored in the type column and back; writes and reads must use this
   * same mapping, or stored rows will decode to a different type.
   */
  private val __appConverter: AppConverter = AppConverter()
  /**
   * Kotlin runs property initializers and init blocks in declaration order, so both converter
   * fields already exist when the adapters below are created and later call bind.
   */
  init {
    this.__db = __db
    // The adapter takes its SQL from createQuery and fills it through bind for each entity passed
    // to insert.
    this.__insertAdapterOfGOGGame = object : EntityInsertAdapter<GOGGame>() {
      // INSERT OR REPLACE deletes any row whose unique key conflicts with the new one and inserts
      // the new row in its place, so every column comes from the passed entity. The order of the
      // 23 column names here fixes positions 1 to 23, which bind below must follow exactly.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `gog_games` (`id`,`title`,`slug`,`download_size`,`install_size`,`is_installed`,`install_path`,`image_url`,`icon_url`,`background_url`,`vertical_cover_url`,`description`,`release_date`,`developer`,`publisher`,`genres`,`languages`,`last_played`,`play_time`,`type`,`exclude`,`hidden`,`installed_dlc_ids`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one placeholder per column in column-list order. A shifted index would store a value
      // in the wrong column without any error, because SQLite accepts most values in any column.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        // Position 1 is id, which the delete and update adapters also use to find the row.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        // downloadSize and installSize are stored exactly as given; no unit conversion happens in
        // this class.
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; readers treat any
        // nonzero value as true.
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // installPath and the URL and text fields below are bound as plain text with no
        // transformation.
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.iconUrl)
        statement.bindText(10, entity.backgroundUrl)
        statement.bindText(11, entity.verticalCoverUrl)
        statement.bindText(12, entity.description)
        statement.bindText(13, entity.releaseDate)
        statement.bindText(14, entity.developer)
        statement.bindText(15, entity.publisher)
        // GOGConverter.fromStringList packs the list into a single text column. toStringList
        // reverses it on read, so the two must agree on the format.
        val _tmp_1: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(16, _tmp_1)
        val _tmp_2: String = __gOGConverter.fromStringList(entity.languages)
        statement.bindText(17, _tmp_2)
        // lastPlayed and playTime are stored as the raw Long values, with no conversion.
        statement.bindLong(18, entity.lastPlayed)
        statement.bindLong(19, entity.playTime)
        // fromAppType gives an Int, which is widened to Long for bindLong.
        statement.bindLong(20, __appConverter.fromAppType(entity.type).toLong())
        // exclude and hidden use the same 1/0 encoding as isInstalled. Most queries below filter
        // on exclude = 0, so binding true here removes the game from them.
        val _tmp_3: Int = if (entity.exclude) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.hidden) 1 else 0
        statement.bindLong(22, _tmp_4.toLong())
        // installedDlcIds uses the same list encoding as genres and languages.
        val _tmp_5: String = __gOGConverter.fromStringList(entity.installedDlcIds)
        statement.bindText(23, _tmp_5)
      }
    }
    // handle binds only the id, so the entity's other fields have no effect on which row is
    // removed.
    this.__deleteAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // Removes the rows whose id equals the entity's id; when there are none, nothing changes and
      // no error is raised.
      protected override fun createQuery(): String = "DELETE FROM `gog_games` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        statement.bindText(1, entity.id)
      }
    }
    // Binds the same 23 positions as the insert adapter, plus a 24th for the WHERE clause.
    this.__updateAdapterOfGOGGame = object : EntityDeleteOrUpdateAdapter<GOGGame>() {
      // UPDATE OR ABORT only changes an existing row, so if no row has this id nothing happens,
      // unlike insert. A constraint failure aborts the statement and raises an error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `gog_games` SET `id` = ?,`title` = ?,`slug` = ?,`download_size` = ?,`install_size` = ?,`is_installed` = ?,`install_path` = ?,`image_url` = ?,`icon_url` = ?,`background_url` = ?,`vertical_cover_url` = ?,`description` = ?,`release_date` = ?,`developer` = ?,`publisher` = ?,`genres` = ?,`languages` = ?,`last_played` = ?,`play_time` = ?,`type` = ?,`exclude` = ?,`hidden` = ?,`installed_dlc_ids` = ? WHERE `id` = ?"

      // Positions 1 to 23 follow the SET list order and mirror the insert bind above. A column
      // added to one adapter has to be added to the other adapter and to every reader.
      protected override fun bind(statement: SQLiteStatement, entity: GOGGame) {
        // id is set to its own value, because position 24 binds the same entity.id, so update
        // never changes the key.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.slug)
        statement.bindLong(4, entity.downloadSize)
        statement.bindLong(5, entity.installSize)
        val _tmp: Int = if (entity.isInstalled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindText(7, entity.installPath)
        statement.bindText(8, entity.imageUrl)
        statement.bindText(9, entity.iconUrl)
        statement.bindText(10, entity.backgroundUrl)
        statement.bindText(11, entity.verticalCoverUrl)
        statement.bindText(12, entity.description)
        statement.bindText(13, entity.releaseDate)
        statement.bindText(14, entity.developer)
        statement.bindText(15, entity.publisher)
        val _tmp_1: String = __gOGConverter.fromStringList(entity.genres)
        statement.bindText(16, _tmp_1)
        val _tmp_2: String = __gOGConverter.fromStringList(entity.languages)
        statement.bindText(17, _tmp_2)
        statement.bindLong(18, entity.lastPlayed)
        statement.bindLong(19, entity.playTime)
        statement.bindLong(20, __appConverter.fromAppType(entity.type).toLong())
        val _tmp_3: Int = if (entity.exclude) 1 else 0
        statement.bindLong(21, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.hidden) 1 else 0
        statement.bindLong(22, _tmp_4.toLong())
        val _tmp_5: String = __gOGConverter.fromStringList(entity.installedDlcIds)
        statement.bindText(23, _tmp_5)
        // Position 24 fills WHERE id = ? and selects the row to overwrite.
        statement.bindText(24, entity.id)
      }
    }
  }

  /**
   * Runs as a writable operation inside a transaction (read-only false, in-transaction true); any
   * existing row with a conflicting key is replaced.
   */
  public override suspend fun insert(game: GOGGame): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGOGGame.insert(_connection, game)
  }

  /**
   * The whole list is inserted inside one transaction, so if one row fails, the rows written
   * earlier in the same call are rolled back too. An empty list writes nothing.
   */
  public override suspend fun insertAll(games: List<GOGGame>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGOGGame.insert(_connection, games)
  }

  /**
   * handle binds only game.id, so an outdated copy of the entity still deletes the current row.
   */
  public override suspend fun delete(game: GOGGame): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfGOGGame.handle(_connection, game)
  }

  /**
   * Every stored column takes the passed object's value, including columns another writer changed
   * after the object was read; a missing id leaves the table unchanged.
   */
  public override suspend fun update(game: GOGGame): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfGOGGame.handle(_connection, game)
  }

  // The interface's default implementations run inside a single transaction.
  public override suspend fun updateInstalledDlcIds(gameId: String, dlcIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    // super@GOGGameDao_Impl calls GOGGameDao's own default body. If that body throws,
    // performInTransactionSuspending rolls back whatever it had written.
    super@GOGGameDao_Impl.updateInstalledDlcIds(gameId, dlcIds)
  }

  /**
   * Same wrapping as updateInstalledDlcIds: the interface default body runs, and any of its writes
   * commit or roll back as one unit.
   */
  public override suspend fun setInstalledDlcIds(gameId: String, dlcIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.setInstalledDlcIds(gameId, dlcIds)
  }

  /**
   * Because the default body runs in one transaction, readers outside it see any hidden-flag
   * writes it makes either all applied or not at all.
   */
  public override suspend fun applyHiddenFlags(hiddenIds: Collection<String>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.applyHiddenFlags(hiddenIds)
  }

  /**
   * The default body runs as one transaction; if it throws partway, none of its writes to
   * gog_games remain.
   */
  public override suspend fun upsertPreservingInstallStatus(games: List<GOGGame>): Unit = performInTransactionSuspending(__db) {
    super@GOGGameDao_Impl.upsertPreservingInstallStatus(games)
  }

  /**
   * Looks up one game by id and returns null when no row matches. The query has no exclude filter,
   * so excluded games are returned too.
   */
  public override suspend fun getById(gameId: String): GOGGame? {
    val _sql: String = "SELECT * FROM gog_games WHERE id = ?"
    // Runs read-only and outside a transaction; the lambda's last expression is the value
    // performSuspending returns.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Everything after prepare sits inside try, so the statement is closed in finally even when
      // binding, a lookup or a conversion throws.
      try {
        var _argIndex: Int = 1
        // Binds gameId to the single placeholder at index 1; binding indexes start at 1, while
        // column indexes start at 0.
        _stmt.bindText(_argIndex, gameId)
        // Columns are looked up by name because SELECT * gives no fixed order.
        // getColumnIndexOrThrow throws if the result lacks one of these names, before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: GOGGame?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          // The integer is read as Long, narrowed to Int, then compared with 0, so any nonzero
          // stored value becomes true.
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          // toStringList rebuilds the list from the single text value that fromStringList wrote.
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          // The stored integer goes back through AppConverter.toAppType; that converter decides
          // what happens to an integer with no matching AppType.
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          // Named arguments map each value to its GOGGame property here, unlike the positional
          // calls in the list readers below.
          _result = GOGGame(
            id = _tmpId,
            title = _tmpTitle,
            slug = _tmpSlug,
            downloadSize = _tmpDownloadSize,
            installSize = _tmpInstallSize,
            isInstalled = _tmpIsInstalled,
            installPath = _tmpInstallPath,
            imageUrl = _tmpImageUrl,
            iconUrl = _tmpIconUrl,
            backgroundUrl = _tmpBackgroundUrl,
            verticalCoverUrl = _tmpVerticalCoverUrl,
            description = _tmpDescription,
            releaseDate = _tmpReleaseDate,
            developer = _tmpDeveloper,
            publisher = _tmpPublisher,
            genres = _tmpGenres,
            languages = _tmpLanguages,
            lastPlayed = _tmpLastPlayed,
            playTime = _tmpPlayTime,
            type = _tmpType,
            exclude = _tmpExclude,
            hidden = _tmpHidden,
            installedDlcIds = _tmpInstalledDlcIds,
          )
        } else {
          // No row matched, so the caller gets null rather than an exception.
          _result = null
        }
        // This is the value of the try block and therefore of the whole lambda.
        _result
      } finally {
        // Closes the prepared statement on both the normal and the exceptional path.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that emits the current non-excluded games sorted by title and emits again after
   * changes to gog_games. The query runs again for each emission rather than once.
   */
  public override fun getAll(): Flow<List<GOGGame>> {
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    // createFlow with the table list gog_games reruns this lambda whenever Room's invalidation
    // tracking reports that the table changed. The false argument means the query is not wrapped
    // in a transaction.
    return createFlow(__db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are resolved once per query run and reused for every row in the loop.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        // The list starts empty, so a table with no matching rows yields an empty list, not null.
        val _result: MutableList<GOGGame> = mutableListOf()
        // Each step() advances to the next row; the loop ends when step() returns false after the
        // last row.
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          // Positional constructor call, so the arguments must stay in GOGGame's parameter order.
          // A reordered constructor with neighbours of the same type, such as the String fields,
          // would swap values without a compile error.
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and row mapping as getAll, but runs once as a suspending read and returns
   * a plain list instead of a Flow.
   */
  public override suspend fun getAllAsList(): List<GOGGame> {
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 ORDER BY title ASC"
    // Read-only with no transaction; callers get a snapshot that does not update later.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like getAll with an extra filter on is_installed. The flow queries again on every change
   * to gog_games, including changes that do not touch the install state.
   */
  public override fun getByInstallStatus(isInstalled: Boolean): Flow<List<GOGGame>> {
    // The parameter fills the is_installed placeholder. exclude = 0 still applies, so excluded
    // games appear in neither the true list nor the false list.
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = ? AND exclude = 0 ORDER BY title ASC"
    return createFlow(__db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean argument uses the same 1/0 encoding the adapters write, which is why the
        // equality test matches stored rows.
        val _tmp: Int = if (isInstalled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          // Names start at _tmp_1 here because _tmp already holds the bound argument in this
          // lambda.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp_1 != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_2)
          val _tmpLanguages: List<String>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_3)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_4)
          val _tmpExclude: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_5 != 0
          val _tmpHidden: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_6 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_7)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of installed, non-excluded games sorted by title. At any moment it holds the
   * same rows as the current emission of getByInstallStatus(true).
   */
  public override suspend fun getInstalledGames(): List<GOGGame> {
    // is_installed = 1 matches exactly 1, while readers decode any nonzero value as true; the
    // adapters and updateInstallState in this class only ever write 1 or 0.
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = 1 AND exclude = 0 ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of games that are neither installed nor excluded.
   */
  public override suspend fun getNonInstalledGames(): List<GOGGame> {
    // There is no ORDER BY, so SQLite returns rows in whatever order its query plan yields;
    // callers cannot rely on title order here.
    val _sql: String = "SELECT * FROM gog_games WHERE is_installed = 0 AND exclude = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of non-excluded games whose title contains searchQuery, sorted by title and
   * queried again whenever gog_games changes.
   */
  public override fun searchByTitle(searchQuery: String): Flow<List<GOGGame>> {
    // The pattern is built in SQL as '%' plus the query plus '%', so "wit" becomes %wit% and
    // matches "The Witcher". SQLite's LIKE ignores case for ASCII letters by default, an empty
    // query matches every non-null title, and % or _ inside searchQuery act as wildcards.
    val _sql: String = "SELECT * FROM gog_games WHERE exclude = 0 AND title LIKE '%' || ? || '%' ORDER BY title ASC"
    return createFlow(__db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query is bound as text, never spliced into the SQL string, so quotes in it cannot
        // change the statement.
        _stmt.bindText(_argIndex, searchQuery)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "image_url")
        val _columnIndexOfIconUrl: Int = getColumnIndexOrThrow(_stmt, "icon_url")
        val _columnIndexOfBackgroundUrl: Int = getColumnIndexOrThrow(_stmt, "background_url")
        val _columnIndexOfVerticalCoverUrl: Int = getColumnIndexOrThrow(_stmt, "vertical_cover_url")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfLanguages: Int = getColumnIndexOrThrow(_stmt, "languages")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfExclude: Int = getColumnIndexOrThrow(_stmt, "exclude")
        val _columnIndexOfHidden: Int = getColumnIndexOrThrow(_stmt, "hidden")
        val _columnIndexOfInstalledDlcIds: Int = getColumnIndexOrThrow(_stmt, "installed_dlc_ids")
        val _result: MutableList<GOGGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: GOGGame
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          val _tmpIconUrl: String
          _tmpIconUrl = _stmt.getText(_columnIndexOfIconUrl)
          val _tmpBackgroundUrl: String
          _tmpBackgroundUrl = _stmt.getText(_columnIndexOfBackgroundUrl)
          val _tmpVerticalCoverUrl: String
          _tmpVerticalCoverUrl = _stmt.getText(_columnIndexOfVerticalCoverUrl)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpGenres: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_1)
          val _tmpLanguages: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfLanguages)
          _tmpLanguages = __gOGConverter.toStringList(_tmp_2)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_3)
          val _tmpExclude: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfExclude).toInt()
          _tmpExclude = _tmp_4 != 0
          val _tmpHidden: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfHidden).toInt()
          _tmpHidden = _tmp_5 != 0
          val _tmpInstalledDlcIds: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfInstalledDlcIds)
          _tmpInstalledDlcIds = __gOGConverter.toStringList(_tmp_6)
          _item = GOGGame(_tmpId,_tmpTitle,_tmpSlug,_tmpDownloadSize,_tmpInstallSize,_tmpIsInstalled,_tmpInstallPath,_tmpImageUrl,_tmpIconUrl,_tmpBackgroundUrl,_tmpVerticalCoverUrl,_tmpDescription,_tmpReleaseDate,_tmpDeveloper,_tmpPublisher,_tmpGenres,_tmpLanguages,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpExclude,_tmpHidden,_tmpInstalledDlcIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of non-excluded games and updates it after each change to gog_games.
   */
  public override fun getCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM gog_games WHERE exclude = 0"
    return createFlow(__db, false, arrayOf("gog_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the else branch only covers a step that returns no
        // row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column; the count is read as Long and narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of all rows, excluded ones included, in no guaranteed order.
   */
  public override suspend fun getAllGameIdsIncludingExcluded(): List<String> {
    val _sql: String = "SELECT id FROM gog_games"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects only id, so id is column 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the ids of non-excluded games that still lack at least one of cover URL, developer or
   * release date.
   */
  public override suspend fun getGameIdsMissingGamesDbInfo(): List<String> {
    // A value counts as missing when it is empty text. release_date also counts as missing when it
    // holds the text 'null', which is not SQL NULL and is not caught by = ''. For example, a row
    // with a cover and a developer but release_date 'null' is returned.
    val _sql: String = "SELECT id FROM gog_games WHERE exclude = 0 AND (vertical_cover_url = '' OR developer = '' OR release_date IN ('', 'null'))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id, whether excluded or not; an unknown id changes nothing.
   */
  public override suspend fun deleteById(gameId: String): Unit {
    val _sql: String = "DELETE FROM gog_games WHERE id = ?"
    // Runs writable inside a transaction; the open flows above query again once it commits.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, gameId)
        // A single step executes the DELETE; it returns no rows, so the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row with is_installed = 0, including excluded rows, since the query has no
   * exclude filter; installed rows stay.
   */
  public override suspend fun deleteAllNonInstalledGames(): Unit {
    val _sql: String = "DELETE FROM gog_games WHERE is_installed = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills in cover URL, developer, publisher and release date for one game, only where the stored
   * values are missing.
   */
  public override suspend fun fillGamesDbInfo(
    gameId: String,
    url: String,
    developer: String,
    publisher: String,
    releaseDate: String,
  ): Unit {
    // Each CASE keeps the old value unless it is empty and the new one is non-empty, so an empty
    // argument never blanks a field. release_date differs: it is replaced whenever the new date is
    // non-empty and the old one is '' or 'null', or the old developer is ''. SQLite evaluates
    // every SET expression against the row as it was before the update, so developer = '' sees the
    // old developer. Example: old developer '' and release_date 'A', called with developer 'X' and
    // releaseDate 'B', ends with developer 'X' and release_date 'B'.
    val _sql: String = "UPDATE gog_games SET vertical_cover_url = CASE WHEN vertical_cover_url = '' AND ? != '' THEN ? ELSE vertical_cover_url END, developer = CASE WHEN developer = '' AND ? != '' THEN ? ELSE developer END, publisher = CASE WHEN publisher = '' AND ? != '' THEN ? ELSE publisher END, release_date = CASE WHEN ? != '' AND (release_date IN ('', 'null') OR developer = '') THEN ? ELSE release_date END WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each argument is bound twice because every ? is a separate positional slot: the first
        // copy of each pair feeds the non-empty test, and the second is the replacement value.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        _argIndex = 2
        _stmt.bindText(_argIndex, url)
        _argIndex = 3
        _stmt.bindText(_argIndex, developer)
        _argIndex = 4
        _stmt.bindText(_argIndex, developer)
        _argIndex = 5
        _stmt.bindText(_argIndex, publisher)
        _argIndex = 6
        _stmt.bindText(_argIndex, publisher)
        _argIndex = 7
        // Positions 7 and 8 both carry releaseDate: first for the test in the release_date CASE,
        // then as the new value.
        _stmt.bindText(_argIndex, releaseDate)
        _argIndex = 8
        _stmt.bindText(_argIndex, releaseDate)
        // Position 9 fills WHERE id = ?; an unknown id updates nothing.
        _argIndex = 9
        _stmt.bindText(_argIndex, gameId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the install flag, install path and install size of one game in a single statement.
   */
  public override suspend fun updateInstallState(
    gameId: String,
    isInstalled: Boolean,
    installPath: String,
    installSize: Long,
  ): Unit {
    // All three columns are written together whatever isInstalled is, so a caller marking a game
    // uninstalled also sets the stored path and size to the values it passes.
    val _sql: String = "UPDATE gog_games SET is_installed = ?, install_path = ?, install_size = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Uses the same 1/0 encoding as the adapters.
        val _tmp: Int = if (isInstalled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, installPath)
        _argIndex = 3
        _stmt.bindLong(_argIndex, installSize)
        _argIndex = 4
        _stmt.bindText(_argIndex, gameId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records a store-reported install size, but only for games not marked installed.
   */
  public override suspend fun updateStoreInstallSize(gameId: String, installSize: Long): Unit {
    // The is_installed = 0 condition keeps the size that updateInstallState wrote for installed
    // games; for an installed game this call changes nothing.
    val _sql: String = "UPDATE gog_games SET install_size = ? WHERE id = ? AND is_installed = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, installSize)
        _argIndex = 2
        _stmt.bindText(_argIndex, gameId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets hidden to 0 on every row, excluded ones included.
   */
  public override suspend fun clearHiddenFlags(): Unit {
    val _sql: String = "UPDATE gog_games SET hidden = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets hidden = 1 on rows whose id is in hiddenIds. Ids with no row are ignored, and other rows
   * keep their current flag.
   */
  public override suspend fun markHidden(hiddenIds: Collection<String>): Unit {
    // The IN list needs one placeholder per id, so the SQL is built on each call rather than
    // fixed.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE gog_games SET hidden = 1 WHERE id IN (")
    val _inputSize: Int = hiddenIds.size
    // appendPlaceholders writes _inputSize question marks separated by commas; for 3 ids the
    // statement ends in IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The placeholder count was fixed when the SQL string was built, so the number of ids iterated
    // below must equal _inputSize.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds ids in the collection's iteration order to indexes 1, 2, 3 and so on, matching the
        // placeholders one to one; a duplicate id simply binds the same value twice.
        for (_item: String in hiddenIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, so Room is given no converter classes to supply; both converters used
     * here are constructed directly as fields.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
