/*
 * Declares the Room database: its eighteen entity tables, schema version 30, the automatic
 * migrations between versions, the type converters and fifteen DAO accessors, whose
 * implementations Room generates. A schema change means raising version and, for an automatic
 * upgrade, adding an AutoMigration from the previous version. Steps 16→17, 23→24, 24→25, 26→27 and
 * 28→29 have no AutoMigration listed. A database at one of those versions therefore needs a
 * Migration for that step or the builder's destructive fallback, or Room throws when opening it.
 * createCurrentSchema runs the generated open delegate's table creation and bypasses any
 * migration.
 */
package app.jalmetra.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.TypeConverters
import androidx.sqlite.SQLiteConnection
import app.jalmetra.data.AmazonGame
import app.jalmetra.data.AppInfo
import app.jalmetra.data.CachedLicense
import app.jalmetra.data.ChangeNumbers
import app.jalmetra.data.DownloadingAppInfo
import app.jalmetra.data.EncryptedAppTicket
import app.jalmetra.data.EpicGame
import app.jalmetra.data.FileChangeLists
import app.jalmetra.data.GOGGame
import app.jalmetra.data.LibraryPlayHistory
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.data.SteamFileHashCache
import app.jalmetra.data.SteamLicense
import app.jalmetra.data.SteamUnlockedBranch
import app.jalmetra.db.converters.AppConverter
import app.jalmetra.db.converters.FriendConverter
import app.jalmetra.db.converters.GOGConverter
import app.jalmetra.db.converters.LicenseConverter
import app.jalmetra.db.converters.UserFileInfoListConverter
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.AppInfoDao
import app.jalmetra.db.dao.CachedLicenseDao
import app.jalmetra.db.dao.ChangeNumbersDao
import app.jalmetra.db.dao.DownloadingAppInfoDao
import app.jalmetra.db.dao.EncryptedAppTicketDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.FileChangeListsDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.ModDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.db.dao.SteamFileHashCacheDao
import app.jalmetra.db.dao.SteamLicenseDao
import app.jalmetra.db.dao.SteamUnlockedBranchDao

/** The app's database; PluviaDatabase_Impl holds the schema (version 30) that Room opens. */
@Database(
    entities = [
        AppInfo::class, CachedLicense::class, ChangeNumbers::class, EncryptedAppTicket::class,
        FileChangeLists::class, LibraryPlayHistory::class, SteamFileHashCache::class, SteamLicense::class,
        GOGGame::class, EpicGame::class, AmazonGame::class, DownloadingAppInfo::class, SteamUnlockedBranch::class,
        ModInstall::class, ModProfile::class, ModProfileInstallState::class, ModPlacementRecipe::class,
        ModOverwriteManifest::class,
    ],
    version = 30,
    autoMigrations = [
        AutoMigration(8, 9), AutoMigration(9, 10), AutoMigration(10, 11), AutoMigration(11, 12),
        AutoMigration(12, 13), AutoMigration(13, 14), AutoMigration(14, 15), AutoMigration(15, 16),
        AutoMigration(17, 18), AutoMigration(18, 19), AutoMigration(19, 20), AutoMigration(20, 21),
        AutoMigration(21, 22), AutoMigration(22, 23), AutoMigration(25, 26), AutoMigration(27, 28),
        AutoMigration(29, 30),
    ],
)
/**
 * Converters listed here apply to every entity and DAO of this database. SteamLicense's Date,
 * EnumSet and List<Int> columns are among the types Room can store only through such converters.
 */
@TypeConverters(LicenseConverter::class, FriendConverter::class, AppConverter::class, GOGConverter::class, UserFileInfoListConverter::class)
abstract class PluviaDatabase : RoomDatabase() {
    /**
     * Room implements each of these abstract accessors in the generated database class, and checks
     * each DAO's queries at build time against the entities listed above.
     */
    abstract fun steamLicenseDao(): SteamLicenseDao
    abstract fun steamAppDao(): SteamAppDao
    abstract fun steamFileHashCacheDao(): SteamFileHashCacheDao
    abstract fun appChangeNumbersDao(): ChangeNumbersDao
    abstract fun appFileChangeListsDao(): FileChangeListsDao
    abstract fun libraryPlayHistoryDao(): LibraryPlayHistoryDao
    abstract fun appInfoDao(): AppInfoDao
    abstract fun cachedLicenseDao(): CachedLicenseDao
    abstract fun encryptedAppTicketDao(): EncryptedAppTicketDao
    abstract fun gogGameDao(): GOGGameDao
    abstract fun epicGameDao(): EpicGameDao
    abstract fun amazonGameDao(): AmazonGameDao
    abstract fun downloadingAppInfoDao(): DownloadingAppInfoDao
    abstract fun steamUnlockedBranchDao(): SteamUnlockedBranchDao
    abstract fun modDao(): ModDao

    /** Creates this version's tables and indices on [connection], as a fresh install does. */
    internal fun createCurrentSchema(connection: SQLiteConnection) =
        (createOpenDelegate() as RoomOpenDelegate).createAllTables(connection)

    companion object {
        // The name of the database file. Room keeps one file per name, so a new name would start
        // from an empty database instead of migrating the existing one.
        const val DATABASE_NAME = "pluvia.db"
    }
}
