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

/**
 * Unchecked-cast and deprecation warnings are silenced for the whole class, so new code added here
 * will not raise them either.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  private val __db: RoomDatabase

  /**
   * One converter instance of each kind is kept for the DAO's lifetime and reused for every row
   * instead of being built per call.
   */
  private val __appConverter: AppConverter = AppConverter()

  /**
   * Genres and tags are decoded with the GOG converter's toStringList, so those columns must hold
   * text in that converter's format.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  init {
    this.__db = __db
  }

  /**
   * Returns every row whose catalog_id appears in catalogIds. Rows come back in whatever order
   * SQLite scans them, not in list order. A duplicate id does not duplicate its row, because IN
   * matches each row at most once.
   */
  override suspend fun getGamesByCatalogIds(catalogIds: List<String>): List<EpicGame> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM epic_games WHERE catalog_id IN (")
    // Each id takes one bound parameter, so the list length is capped by SQLite's host-parameter
    // limit. A longer list makes prepare fail rather than return a partial result.
    val _inputSize: Int = catalogIds.size
    // One placeholder is written per id. For example, 3 ids give "IN (?,?,?)". An empty list gives
    // "IN ()", which SQLite accepts and which matches no rows, so the result is an empty list.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The block runs as a read-only use of the database and is not wrapped in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite parameters are numbered from 1, and the ids are bound in list order to fill the
      // placeholders left to right.
      var _argIndex: Int = 1
      try {
        for (_item: String in catalogIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Column positions are looked up by name once, before any row is read, so the order of
        // columns behind SELECT * does not matter. If a column is missing from the table, this
        // lookup throws and no rows are read.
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
        // Each step advances to the next matching row and returns false once the rows are
        // exhausted.
        while (_stmt.step()) {
          val _item_1: EpicGame
          val _tmpId: Int
          // The id is read as a 64-bit value and narrowed to Int. A stored value outside the Int
          // range keeps only its low 32 bits.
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
          // Flags are stored as integers. Any nonzero value reads as true, and only 0 reads as
          // false.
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
          val _tmp_6: String
          // Genres are stored as a single text column and expanded into a list here.
          _tmp_6 = _stmt.getText(_columnIndexOfGenres)
          val _tmpGenres: List<String>
          _tmpGenres = __gOGConverter.toStringList(_tmp_6)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfTags)
          val _tmpTags: List<String>
          _tmpTags = __gOGConverter.toStringList(_tmp_7)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_8: Int
          // The app type is stored as an integer code, and AppConverter.toAppType turns it into an
          // AppType.
          _tmp_8 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_8)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // Arguments are passed by position, so their order must match EpicGame's constructor.
          // Swapping two neighbours of the same type, such as the art fields or the size fields,
          // would still compile but fill the wrong properties.
          _item_1 = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item_1)
        }
        _result
      } finally {
        // The statement is closed even when binding, a column lookup or a converter throws, so a
        // failed query does not leave it open.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single row by its numeric id and returns null when no row has that id.
   */
  override suspend fun getById(appId: Int): EpicGame? {
    val _sql: String = "SELECT * FROM epic_games WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The Int id is widened to Long for binding. This is lossless, so any Int id can be
        // queried.
        _stmt.bindLong(_argIndex, appId.toLong())
        // Column positions are resolved by name, the same way as in getGamesByCatalogIds.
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
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfGenres)
          val _tmpGenres: List<String>
          _tmpGenres = __gOGConverter.toStringList(_tmp_6)
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfTags)
          val _tmpTags: List<String>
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
          // Arguments follow the same positional order as in getGamesByCatalogIds, and both places
          // must change together if EpicGame's constructor changes.
          _result = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
        } else {
          // No matching row is reported as null rather than as an exception.
          _result = null
        }
        _result
      } finally {
        // The statement is closed on every exit path, including when no row matched.
        _stmt.close()
      }
    }
  }
}
