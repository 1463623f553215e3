/*
 * Builds the single Room database for the process and hands each of its DAOs to the Hilt graph.
 * provideDatabase is scoped to SingletonComponent, so every DAO provider below receives the same
 * PluviaDatabase. The DAO providers themselves are unscoped, so each injection calls the
 * database's accessor again. Adding a DAO means declaring its accessor on PluviaDatabase and a
 * matching provider here.
 */
package app.jalmetra.di

import android.content.Context
import androidx.room.Room
import app.jalmetra.db.PluviaDatabase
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
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** The app database and its DAOs, one database for the whole process. */
@Module
@InstallIn(SingletonComponent::class)
class DatabaseModule {
    /**
     * The versions that no migration step starts from (before 8, and 16, 23, 24, 26, 28) can't be
     * carried forward, so such a database is rebuilt empty.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): PluviaDatabase =
        Room.databaseBuilder(context, PluviaDatabase::class.java, PluviaDatabase.DATABASE_NAME)
            .fallbackToDestructiveMigration(true)
            .build()

    /**
     * Each provider only forwards to the database accessor and does no work of its own.
     */
    @Provides fun provideSteamLicenseDao(db: PluviaDatabase): SteamLicenseDao = db.steamLicenseDao()
    @Provides fun provideSteamAppDao(db: PluviaDatabase): SteamAppDao = db.steamAppDao()
    @Provides fun provideSteamFileHashCacheDao(db: PluviaDatabase): SteamFileHashCacheDao = db.steamFileHashCacheDao()
    /**
     * ChangeNumbersDao and FileChangeListsDao come from accessors with an app prefix,
     * appChangeNumbersDao and appFileChangeListsDao.
     */
    @Provides fun provideChangeNumbersDao(db: PluviaDatabase): ChangeNumbersDao = db.appChangeNumbersDao()
    @Provides fun provideFileChangeListsDao(db: PluviaDatabase): FileChangeListsDao = db.appFileChangeListsDao()
    @Provides fun provideLibraryPlayHistoryDao(db: PluviaDatabase): LibraryPlayHistoryDao = db.libraryPlayHistoryDao()
    @Provides fun provideAppInfoDao(db: PluviaDatabase): AppInfoDao = db.appInfoDao()
    @Provides fun provideCachedLicenseDao(db: PluviaDatabase): CachedLicenseDao = db.cachedLicenseDao()
    @Provides fun provideEncryptedAppTicketDao(db: PluviaDatabase): EncryptedAppTicketDao = db.encryptedAppTicketDao()
    /**
     * The GOG, Epic and Amazon game DAOs live in the same database as the Steam ones.
     */
    @Provides fun provideGOGGameDao(db: PluviaDatabase): GOGGameDao = db.gogGameDao()
    @Provides fun provideEpicGameDao(db: PluviaDatabase): EpicGameDao = db.epicGameDao()
    @Provides fun provideAmazonGameDao(db: PluviaDatabase): AmazonGameDao = db.amazonGameDao()
    @Provides fun provideDownloadingAppInfoDao(db: PluviaDatabase): DownloadingAppInfoDao = db.downloadingAppInfoDao()
    @Provides fun provideSteamUnlockedBranchDao(db: PluviaDatabase): SteamUnlockedBranchDao = db.steamUnlockedBranchDao()
    @Provides fun provideModDao(db: PluviaDatabase): ModDao = db.modDao()
}
