package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.EpicGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  /**
   * A single converter instance is reused for every row and every call on this DAO.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  private val __appConverter: AppConverter = AppConverter()

  private val __db: RoomDatabase

  public override suspend fun getInstalledGames(): List<EpicGame> {
    // Rows whose namespace is NULL are dropped too, because NULL != 'x' is not true in SQL. The
    // title ordering uses SQLite's default BINARY collation, so it is case-sensitive: "Zed" sorts
    // before "alpha".
    val _sql: String = "SELECT * FROM epic_games WHERE is_installed = 1 AND is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC"
    // The true/false arguments ask for a read-only connection with no explicit transaction. Each
    // call therefore reads whatever is committed at that moment.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement on every path, including a failed column lookup or
      // a converter that throws partway through a row.
      try {
        // Each lookup throws if the column is absent from the result set. Because the query is
        // SELECT *, every name here must match the epic_games schema, or the whole call fails
        // before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogId: Int = getColumnIndexOrThrow(_stmt, "catalog_id")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfExecutable: Int = getColumnIndexOrThrow(_stmt, "executable")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfArtCover: Int = getColumnIndexOrThrow(_stmt, "art_cover")
        val _columnIndexOfArtSquare: Int = getColumnIndexOrThrow(_stmt, "art_square")
        val _columnIndexOfArtLogo: Int = getColumnIndexOrThrow(_stmt, "art_logo")
        val _columnIndexOfArtPortrait: Int = getColumnIndexOrThrow(_stmt, "art_portrait")
        val _columnIndexOfCanRunOffline: Int = getColumnIndexOrThrow(_stmt, "can_run_offline")
        val _columnIndexOfRequiresOT: Int = getColumnIndexOrThrow(_stmt, "requires_ot")
        val _columnIndexOfCloudSaveEnabled: Int = getColumnIndexOrThrow(_stmt, "cloud_save_enabled")
        val _columnIndexOfSaveFolder: Int = getColumnIndexOrThrow(_stmt, "save_folder")
        val _columnIndexOfThirdPartyManagedApp: Int = getColumnIndexOrThrow(_stmt, "third_party_managed_app")
        val _columnIndexOfIsEAManaged: Int = getColumnIndexOrThrow(_stmt, "is_ea_managed")
        val _columnIndexOfIsDLC: Int = getColumnIndexOrThrow(_stmt, "is_dlc")
        val _columnIndexOfBaseGameAppName: Int = getColumnIndexOrThrow(_stmt, "base_game_app_name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfEosCatalogItemId: Int = getColumnIndexOrThrow(_stmt, "eos_catalog_item_id")
        val _columnIndexOfEosAppId: Int = getColumnIndexOrThrow(_stmt, "eos_app_id")
        // One EpicGame is added per stepped row, in the order the query returns them.
        val _result: MutableList<EpicGame> = mutableListOf()
        while (_stmt.step()) {
          val _item: EpicGame
          val _tmpId: Int
          // The id is read as a 64-bit value and narrowed with toInt, so anything outside the Int
          // range wraps silently. For example, 4294967297 becomes 1.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCatalogId: String
          _tmpCatalogId = _stmt.getText(_columnIndexOfCatalogId)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          // Booleans are stored as integers. Any nonzero value reads as true, so a stored 2
          // becomes true, and only 0 becomes false.
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpExecutable: String
          _tmpExecutable = _stmt.getText(_columnIndexOfExecutable)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpArtCover: String
          _tmpArtCover = _stmt.getText(_columnIndexOfArtCover)
          val _tmpArtSquare: String
          _tmpArtSquare = _stmt.getText(_columnIndexOfArtSquare)
          val _tmpArtLogo: String
          _tmpArtLogo = _stmt.getText(_columnIndexOfArtLogo)
          val _tmpArtPortrait: String
          _tmpArtPortrait = _stmt.getText(_columnIndexOfArtPortrait)
          val _tmpCanRunOffline: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRunOffline).toInt()
          _tmpCanRunOffline = _tmp_1 != 0
          val _tmpRequiresOT: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRequiresOT).toInt()
          _tmpRequiresOT = _tmp_2 != 0
          val _tmpCloudSaveEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCloudSaveEnabled).toInt()
          _tmpCloudSaveEnabled = _tmp_3 != 0
          val _tmpSaveFolder: String
          _tmpSaveFolder = _stmt.getText(_columnIndexOfSaveFolder)
          val _tmpThirdPartyManagedApp: String
          _tmpThirdPartyManagedApp = _stmt.getText(_columnIndexOfThirdPartyManagedApp)
          val _tmpIsEAManaged: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsEAManaged).toInt()
          _tmpIsEAManaged = _tmp_4 != 0
          val _tmpIsDLC: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDLC).toInt()
          _tmpIsDLC = _tmp_5 != 0
          val _tmpBaseGameAppName: String
          _tmpBaseGameAppName = _stmt.getText(_columnIndexOfBaseGameAppName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpGenres: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfGenres)
          // Genres and tags each occupy a single text column. They are expanded into a list by
          // GOGConverter, so the stored format must be the one that converter reads.
          _tmpGenres = __gOGConverter.toStringList(_tmp_6)
          val _tmpTags: List<String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __gOGConverter.toStringList(_tmp_7)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_8: Int
          // The type is stored as an integer, narrowed with toInt, and mapped to AppType by
          // AppConverter. How unknown codes are handled is up to that converter.
          _tmp_8 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_8)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // Arguments are passed by position, so their order must match the EpicGame constructor
          // exactly. Many neighbours are Strings or Booleans, so swapping two of them still
          // compiles but silently puts values in the wrong fields.
          _item = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item)
        }
        // If no row matches, this is an empty list rather than null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The query has no ORDER BY, so results do not follow the order of gameIds. IN matches each row
   * at most once, so a duplicated id returns its game only once. Ids with no matching row are
   * simply absent.
   */
  public override suspend fun getGamesById(gameIds: List<Int>): List<EpicGame> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM epic_games WHERE id IN (")
    val _inputSize: Int = gameIds.size
    // Adds one "?" per id, so three ids give "IN (?,?,?)". An empty list gives "IN ()", which
    // SQLite accepts and which matches no rows, so the result is empty. Lists longer than SQLite's
    // host-parameter limit make prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL text is built once, before entering the database block. Only the bound values vary
    // with the input.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite bind indexes are 1-based, so the first id goes to parameter 1, not 0.
        var _argIndex: Int = 1
        for (_item: Int in gameIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCatalogId: Int = getColumnIndexOrThrow(_stmt, "catalog_id")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfDeveloper: Int = getColumnIndexOrThrow(_stmt, "developer")
        val _columnIndexOfPublisher: Int = getColumnIndexOrThrow(_stmt, "publisher")
        val _columnIndexOfIsInstalled: Int = getColumnIndexOrThrow(_stmt, "is_installed")
        val _columnIndexOfInstallPath: Int = getColumnIndexOrThrow(_stmt, "install_path")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfExecutable: Int = getColumnIndexOrThrow(_stmt, "executable")
        val _columnIndexOfInstallSize: Int = getColumnIndexOrThrow(_stmt, "install_size")
        val _columnIndexOfDownloadSize: Int = getColumnIndexOrThrow(_stmt, "download_size")
        val _columnIndexOfArtCover: Int = getColumnIndexOrThrow(_stmt, "art_cover")
        val _columnIndexOfArtSquare: Int = getColumnIndexOrThrow(_stmt, "art_square")
        val _columnIndexOfArtLogo: Int = getColumnIndexOrThrow(_stmt, "art_logo")
        val _columnIndexOfArtPortrait: Int = getColumnIndexOrThrow(_stmt, "art_portrait")
        val _columnIndexOfCanRunOffline: Int = getColumnIndexOrThrow(_stmt, "can_run_offline")
        val _columnIndexOfRequiresOT: Int = getColumnIndexOrThrow(_stmt, "requires_ot")
        val _columnIndexOfCloudSaveEnabled: Int = getColumnIndexOrThrow(_stmt, "cloud_save_enabled")
        val _columnIndexOfSaveFolder: Int = getColumnIndexOrThrow(_stmt, "save_folder")
        val _columnIndexOfThirdPartyManagedApp: Int = getColumnIndexOrThrow(_stmt, "third_party_managed_app")
        val _columnIndexOfIsEAManaged: Int = getColumnIndexOrThrow(_stmt, "is_ea_managed")
        val _columnIndexOfIsDLC: Int = getColumnIndexOrThrow(_stmt, "is_dlc")
        val _columnIndexOfBaseGameAppName: Int = getColumnIndexOrThrow(_stmt, "base_game_app_name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfLastPlayed: Int = getColumnIndexOrThrow(_stmt, "last_played")
        val _columnIndexOfPlayTime: Int = getColumnIndexOrThrow(_stmt, "play_time")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfEosCatalogItemId: Int = getColumnIndexOrThrow(_stmt, "eos_catalog_item_id")
        val _columnIndexOfEosAppId: Int = getColumnIndexOrThrow(_stmt, "eos_app_id")
        val _result: MutableList<EpicGame> = mutableListOf()
        // step() returns false once the rows are exhausted. The column indexes found above stay
        // valid for every row of this statement.
        while (_stmt.step()) {
          val _item_1: EpicGame
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCatalogId: String
          _tmpCatalogId = _stmt.getText(_columnIndexOfCatalogId)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpDeveloper: String
          _tmpDeveloper = _stmt.getText(_columnIndexOfDeveloper)
          val _tmpPublisher: String
          _tmpPublisher = _stmt.getText(_columnIndexOfPublisher)
          val _tmpIsInstalled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          _tmpIsInstalled = _tmp != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpExecutable: String
          _tmpExecutable = _stmt.getText(_columnIndexOfExecutable)
          val _tmpInstallSize: Long
          _tmpInstallSize = _stmt.getLong(_columnIndexOfInstallSize)
          val _tmpDownloadSize: Long
          _tmpDownloadSize = _stmt.getLong(_columnIndexOfDownloadSize)
          val _tmpArtCover: String
          _tmpArtCover = _stmt.getText(_columnIndexOfArtCover)
          val _tmpArtSquare: String
          _tmpArtSquare = _stmt.getText(_columnIndexOfArtSquare)
          val _tmpArtLogo: String
          _tmpArtLogo = _stmt.getText(_columnIndexOfArtLogo)
          val _tmpArtPortrait: String
          _tmpArtPortrait = _stmt.getText(_columnIndexOfArtPortrait)
          val _tmpCanRunOffline: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCanRunOffline).toInt()
          _tmpCanRunOffline = _tmp_1 != 0
          val _tmpRequiresOT: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfRequiresOT).toInt()
          _tmpRequiresOT = _tmp_2 != 0
          val _tmpCloudSaveEnabled: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfCloudSaveEnabled).toInt()
          _tmpCloudSaveEnabled = _tmp_3 != 0
          val _tmpSaveFolder: String
          _tmpSaveFolder = _stmt.getText(_columnIndexOfSaveFolder)
          val _tmpThirdPartyManagedApp: String
          _tmpThirdPartyManagedApp = _stmt.getText(_columnIndexOfThirdPartyManagedApp)
          val _tmpIsEAManaged: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsEAManaged).toInt()
          _tmpIsEAManaged = _tmp_4 != 0
          val _tmpIsDLC: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsDLC).toInt()
          _tmpIsDLC = _tmp_5 != 0
          val _tmpBaseGameAppName: String
          _tmpBaseGameAppName = _stmt.getText(_columnIndexOfBaseGameAppName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpGenres: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmp_6)
          val _tmpTags: List<String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __gOGConverter.toStringList(_tmp_7)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_8)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          _item_1 = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The constructor parameter is not a property, so it is copied into the backing field here. Both
   * queries read the database through __db.
   */
  init {
    this.__db = __db
  }
}
