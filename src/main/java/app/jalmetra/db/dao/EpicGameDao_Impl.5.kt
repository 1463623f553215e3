package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.EpicGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType
import kotlinx.coroutines.flow.Flow

/**
 * Implements EpicGameDao by reading rows of epic_games straight from SQLite statements. Both
 * queries map every column of the table into EpicGame, so a schema change must be mirrored in
 * both.
 */
@Suppress("UNCHECKED_CAST")
class EpicGameDao_Impl(
  private val __db: RoomDatabase,
) : EpicGameDao {
  /**
   * One converter instance per DAO, reused for every row of every query.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  /**
   * Shared across both queries, the same way as the GOG converter.
   */
  private val __appConverter: AppConverter = AppConverter()

  /**
   * Returns a Flow of non-DLC games sorted by title. Nothing runs until the flow is collected, and
   * each change to epic_games produces a complete new list.
   */
  override fun getAll(): Flow<List<EpicGame>> {
    // NOT-equal comparisons drop rows whose namespace is NULL, because NULL != 'ue' yields NULL
    // rather than true. ORDER BY uses SQLite's default binary collation, so ordering is
    // case-sensitive: "Zelda" sorts before "apple".
    val _sql:
        String =
        "SELECT * FROM epic_games WHERE is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC"
    // The flow watches only epic_games, so the query runs again and a fresh list is emitted
    // whenever that table changes. Writes to other tables never trigger a new emission.
    return createFlow(__db, false, arrayOf("epic_games")) { _connection: SQLiteConnection
      ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally guarantees the statement is closed even when a column lookup or a row
      // mapping throws.
      try {
        // Column positions are looked up once per query rather than per row. A column missing from
        // the table throws here, before any row is read.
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
        val _columnIndexOfThirdPartyManagedApp: Int =
            getColumnIndexOrThrow(_stmt, "third_party_managed_app")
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
        // Each step() advances one row and returns false after the last. With no matching rows the
        // loop never runs and an empty list is returned.
        while (_stmt.step()) {
          val _item: EpicGame
          val _tmpId: Int
          // The id is read as a 64-bit integer and narrowed to Int to match EpicGame's id type.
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
          // Flags are stored as integers, and any non-zero value reads as true. For example, both
          // 1 and 2 become true, and only 0 becomes false.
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
          // Same integer-to-Boolean rule as is_installed.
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
          // Genres are stored as one text column and split into a list by the shared GOGConverter.
          // The stored format is whatever that converter writes.
          _tmpGenres = __gOGConverter.toStringList(_tmp_6)
          val _tmpTags: List<String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfTags)
          // Tags use the same text-to-list conversion as genres.
          _tmpTags = __gOGConverter.toStringList(_tmp_7)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfType).toInt()
          // The stored integer is narrowed to Int before AppConverter maps it to an AppType.
          _tmpType = __appConverter.toAppType(_tmp_8)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // Arguments are passed by position, so their order must match the EpicGame constructor
          // exactly. If two neighbouring fields of the same type are swapped there, this still
          // compiles but fills the wrong properties.
          _item = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item)
        }
        // The last expression of the block becomes the value returned from the database call.
        _result
      } finally {
        // Closing here runs on success and on failure, after the whole result has been read.
        _stmt.close()
      }
    }
  }

  /**
   * Suspending, one-shot variant of getAll with the same filter and ordering.
   */
  override suspend fun getAllAsList(): List<EpicGame> {
    // This filter and ordering are kept identical to getAll, so the one-shot list and the observed
    // flow return the same rows in the same order.
    val _sql:
        String =
        "SELECT * FROM epic_games WHERE is_dlc = 0 AND namespace != 'ue' AND namespace != '89efe5924d3d467c839449ab6ab52e7f' ORDER BY title ASC"
    // Runs as a read-only call outside an explicit transaction. Each call reads the table once and
    // does not watch for later changes.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The statement is closed in finally, so a failure while mapping a row does not leave it
      // open.
      try {
        // Looked up once per call. A column missing from the table throws before any row is
        // mapped.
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
        val _columnIndexOfThirdPartyManagedApp: Int =
            getColumnIndexOrThrow(_stmt, "third_party_managed_app")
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
        // One EpicGame is built per matching row. An empty table yields an empty list, not null.
        while (_stmt.step()) {
          val _item: EpicGame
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
          // Same positional order as in getAll. Both mappings must change together whenever
          // EpicGame gains, loses or reorders a field.
          _item = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs on both the normal and the exception path.
        _stmt.close()
      }
    }
  }

}
