package app.jalmetra.db.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.jalmetra.data.EpicGame
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.enums.AppType
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "AND", "NAME_SHADOWING", "LocalVariableName")
public class EpicGameDao_Impl(
  __db: RoomDatabase,
) : EpicGameDao {
  private val __db: RoomDatabase

  /**
   * One converter instance per DAO serves every row read by both queries.
   */
  private val __gOGConverter: GOGConverter = GOGConverter()

  private val __appConverter: AppConverter = AppConverter()

  init {
    // The constructor parameter shares the field's name, so this.__db is needed to assign the
    // field rather than the parameter.
    this.__db = __db
  }

  /**
   * Returns every epic_games row whose installed flag matches isInstalled, as a Flow that re-emits
   * the whole sorted list when the table changes.
   */
  public override fun getByInstallStatus(isInstalled: Boolean): Flow<List<EpicGame>> {
    // ORDER BY title uses SQLite's default BINARY collation, which is case-sensitive. For example,
    // "Zeta" sorts before "alpha".
    val _sql: String = "SELECT * FROM epic_games WHERE is_installed = ? ORDER BY title ASC"
    // Passing "epic_games" as the observed table makes the flow run the query again and emit a
    // fresh list after each write to that table. The false argument means the read does not open a
    // transaction.
    return createFlow(__db, false, arrayOf("epic_games")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // SQLite has no boolean type, so the flag is bound as 1 or 0 to match how is_installed is
      // stored.
      val _tmp: Int = if (isInstalled) 1 else 0
      try {
        // Bind positions start at 1. This fills the single ? in the query.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // Indexes are looked up once by column name so the row loop does not depend on where each
        // column sits in SELECT *. If the table lacks any of these columns, the call throws before
        // any row is read.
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
        // step() returns false once the rows run out. A query with no matches therefore yields an
        // empty list, never null.
        while (_stmt.step()) {
          val _item: EpicGame
          val _tmpId: Int
          // The column is read as a 64-bit value and narrowed to fit the Int id field.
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsInstalled).toInt()
          // Any non-zero stored value reads as true, not only 1.
          _tmpIsInstalled = _tmp_1 != 0
          val _tmpInstallPath: String
          _tmpInstallPath = _stmt.getText(_columnIndexOfInstallPath)
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpVersion: String
          _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          val _tmpExecutable: String
          _tmpExecutable = _stmt.getText(_columnIndexOfExecutable)
          val _tmpInstallSize: Long
          // Both sizes are read as 64-bit values, so byte counts above the Int range keep their
          // full value.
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
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfCanRunOffline).toInt()
          _tmpCanRunOffline = _tmp_2 != 0
          val _tmpRequiresOT: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRequiresOT).toInt()
          _tmpRequiresOT = _tmp_3 != 0
          val _tmpCloudSaveEnabled: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfCloudSaveEnabled).toInt()
          _tmpCloudSaveEnabled = _tmp_4 != 0
          val _tmpSaveFolder: String
          _tmpSaveFolder = _stmt.getText(_columnIndexOfSaveFolder)
          val _tmpThirdPartyManagedApp: String
          _tmpThirdPartyManagedApp = _stmt.getText(_columnIndexOfThirdPartyManagedApp)
          val _tmpIsEAManaged: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsEAManaged).toInt()
          _tmpIsEAManaged = _tmp_5 != 0
          val _tmpIsDLC: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDLC).toInt()
          _tmpIsDLC = _tmp_6 != 0
          val _tmpBaseGameAppName: String
          _tmpBaseGameAppName = _stmt.getText(_columnIndexOfBaseGameAppName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpReleaseDate: String
          _tmpReleaseDate = _stmt.getText(_columnIndexOfReleaseDate)
          val _tmpGenres: List<String>
          val _tmpGenresRaw: String
          _tmpGenresRaw = _stmt.getText(_columnIndexOfGenres)
          // Genres are kept in one text column and expanded into a list by GOGConverter on every
          // read.
          _tmpGenres = __gOGConverter.toStringList(_tmpGenresRaw)
          val _tmpTags: List<String>
          val _tmpTagsRaw: String
          _tmpTagsRaw = _stmt.getText(_columnIndexOfTags)
          // Tags use the same single-column text encoding as genres.
          _tmpTags = __gOGConverter.toStringList(_tmpTagsRaw)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfType).toInt()
          // The type column holds an integer, and AppConverter maps it to an AppType value.
          _tmpType = __appConverter.toAppType(_tmp_7)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // The arguments are matched by position to the EpicGame constructor. Many neighbours
          // share a type (String, Boolean, Long), so reordering the EpicGame fields without
          // changing this call would silently put values in the wrong fields instead of failing to
          // compile.
          _item = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item)
        }
        // The finished list is the value of the block, and it is what the flow emits for this run
        // of the query.
        _result
      } finally {
        // The statement is closed in finally, so it is released even when binding, a column lookup
        // or a converter throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Returns, once, every epic_games row not marked installed, sorted by title.
   */
  public override suspend fun getNonInstalledGames(): List<EpicGame> {
    // The 0 is written into the SQL rather than bound, so this returns the same rows as
    // getByInstallStatus(false), but as a single snapshot.
    val _sql: String = "SELECT * FROM epic_games WHERE is_installed = 0 ORDER BY title ASC"
    // The arguments mark this as a read-only call made outside a transaction. It runs once per
    // call and does not follow later changes, unlike getByInstallStatus.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          val _tmpGenresRaw: String
          _tmpGenresRaw = _stmt.getText(_columnIndexOfGenres)
          _tmpGenres = __gOGConverter.toStringList(_tmpGenresRaw)
          val _tmpTags: List<String>
          val _tmpTagsRaw: String
          _tmpTagsRaw = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __gOGConverter.toStringList(_tmpTagsRaw)
          val _tmpLastPlayed: Long
          _tmpLastPlayed = _stmt.getLong(_columnIndexOfLastPlayed)
          val _tmpPlayTime: Long
          _tmpPlayTime = _stmt.getLong(_columnIndexOfPlayTime)
          val _tmpType: AppType
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfType).toInt()
          _tmpType = __appConverter.toAppType(_tmp_6)
          val _tmpEosCatalogItemId: String
          _tmpEosCatalogItemId = _stmt.getText(_columnIndexOfEosCatalogItemId)
          val _tmpEosAppId: String
          _tmpEosAppId = _stmt.getText(_columnIndexOfEosAppId)
          // This positional order must stay in step with the EpicGame constructor, as in
          // getByInstallStatus.
          _item = EpicGame(_tmpId,_tmpCatalogId,_tmpAppName,_tmpTitle,_tmpNamespace,_tmpDeveloper,_tmpPublisher,_tmpIsInstalled,_tmpInstallPath,_tmpPlatform,_tmpVersion,_tmpExecutable,_tmpInstallSize,_tmpDownloadSize,_tmpArtCover,_tmpArtSquare,_tmpArtLogo,_tmpArtPortrait,_tmpCanRunOffline,_tmpRequiresOT,_tmpCloudSaveEnabled,_tmpSaveFolder,_tmpThirdPartyManagedApp,_tmpIsEAManaged,_tmpIsDLC,_tmpBaseGameAppName,_tmpDescription,_tmpReleaseDate,_tmpGenres,_tmpTags,_tmpLastPlayed,_tmpPlayTime,_tmpType,_tmpEosCatalogItemId,_tmpEosAppId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released here even if the mapping throws.
        _stmt.close()
      }
    }
  }

}
