package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.`data`.EpicGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType

// Room DAO implementation for Epic games. The lookups below fetch a single
// Epic game by catalog id or by app name and map the result row onto an EpicGame.
@Suppress("NAME_SHADOWING", "unused")
class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  /**
   * All queries in this DAO run against this database.
   */
  private val __db: RoomDatabase

  /**
   * A single converter instance belongs to this DAO and is reused by every query, instead of a new
   * one being made per row.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  private val __appConverter: AppConverter = AppConverter()

  /**
   * The constructor parameter has the same name as the property, so the assignment has to go
   * through this to reach the field.
   */
  init {
    this.__db = __db
  }

  public override suspend fun getByCatalogId(catalogId: String): EpicGame? {
    val _sql: String = "SELECT * FROM epic_games WHERE catalog_id = ?"
    // performSuspending runs the block on a read-only connection (second argument true) and does
    // not wrap it in a transaction (third argument false). A single SELECT needs no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in the finally block. It is released when a row is found, when no
      // row matches, and when a column lookup or a converter throws.
      try {
        // SQLite numbers bind parameters from 1, so the single placeholder in the query is index
        // 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, catalogId)
        // Columns are found by name, not by position, so the column order that SELECT * returns
        // does not matter. If a column is missing from the table, getColumnIndexOrThrow throws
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
        val _columnIndexOfThirdPartyManagedApp: Int = getColumnIndexOrThrow(_stmt,
            "third_party_managed_app")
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
        val _result: EpicGame?
        if (_stmt.step()) {
          val _tmpId: Int
          // The id is read as a Long and narrowed to Int, which keeps only the low 32 bits. A
          // stored 4294967297 would become 1.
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
          // Boolean columns are stored as integers, and any nonzero value reads as true: 1 gives
          // true and 0 gives false. The value is narrowed to Int before the test, so a stored
          // 4294967296 becomes 0 and reads as false.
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
          // Genres and tags are each stored as one text value and turned into a list by the
          // GOGConverter held by this DAO.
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
          // The type column holds an integer, and AppConverter maps it to an AppType.
          _tmpType = __appConverter.toAppType(_tmp_8)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // Arguments are passed by position, so this order must match the order of the EpicGame
          // constructor's parameters. Adding or reordering a column means changing this call and
          // the column lookups in both methods.
          _result = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
        } else {
          _result = null
        }
        // The labeled return leaves only the lambda, so _result becomes the value of
        // performSuspending. The finally block still runs and closes the statement.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as getByCatalogId but matches on app_name. The two row-reading blocks
   * must stay identical, or the same row would give different objects depending on the lookup.
   */
  public override suspend fun getByAppName(appName: String): EpicGame? {
    val _sql: String = "SELECT * FROM epic_games WHERE app_name = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder takes the app name at parameter index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, appName)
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
        val _columnIndexOfThirdPartyManagedApp: Int = getColumnIndexOrThrow(_stmt,
            "third_party_managed_app")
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
        val _result: EpicGame?
        if (_stmt.step()) {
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
          _result = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }
}
