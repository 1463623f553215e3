/*
 * Fills the database and DAO fields of an already constructed SteamService instead of passing them
 * through a constructor. injectMembers resolves each of the eleven providers once and assigns the
 * results in a fixed order. The database goes first, then the license, app, change number, app
 * info, file change list, file hash cache, cached license, app ticket, downloading app info and
 * unlocked branch DAOs. Each static inject method sets one field and can be called alone with an
 * already resolved value. Fields are written directly, so SteamService must keep them non-private
 * and non-final.
 */
package app.jalmetra.service;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.CachedLicenseDao;
import app.jalmetra.db.dao.ChangeNumbersDao;
import app.jalmetra.db.dao.DownloadingAppInfoDao;
import app.jalmetra.db.dao.EncryptedAppTicketDao;
import app.jalmetra.db.dao.FileChangeListsDao;
import app.jalmetra.db.dao.SteamAppDao;
import app.jalmetra.db.dao.SteamFileHashCacheDao;
import app.jalmetra.db.dao.SteamLicenseDao;
import app.jalmetra.db.dao.SteamUnlockedBranchDao;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class SteamService_MembersInjector implements MembersInjector<SteamService> {
  // Held as a provider rather than a value, so nothing is resolved until injectMembers runs.
  private final Provider<PluviaDatabase> dbProvider;

  private final Provider<SteamLicenseDao> licenseDaoProvider;

  private final Provider<SteamAppDao> appDaoProvider;

  private final Provider<ChangeNumbersDao> changeNumbersDaoProvider;

  private final Provider<AppInfoDao> appInfoDaoProvider;

  private final Provider<FileChangeListsDao> fileChangeListsDaoProvider;

  private final Provider<SteamFileHashCacheDao> steamFileHashCacheDaoProvider;

  private final Provider<CachedLicenseDao> cachedLicenseDaoProvider;

  private final Provider<EncryptedAppTicketDao> encryptedAppTicketDaoProvider;

  private final Provider<DownloadingAppInfoDao> downloadingAppInfoDaoProvider;

  private final Provider<SteamUnlockedBranchDao> steamUnlockedBranchDaoProvider;

  // Each parameter has a distinct Provider type, so passing the arguments in the wrong order fails
  // to compile rather than mixing up DAOs.
  public SteamService_MembersInjector(Provider<PluviaDatabase> dbProvider,
      Provider<SteamLicenseDao> licenseDaoProvider, Provider<SteamAppDao> appDaoProvider,
      Provider<ChangeNumbersDao> changeNumbersDaoProvider,
      Provider<AppInfoDao> appInfoDaoProvider,
      Provider<FileChangeListsDao> fileChangeListsDaoProvider,
      Provider<SteamFileHashCacheDao> steamFileHashCacheDaoProvider,
      Provider<CachedLicenseDao> cachedLicenseDaoProvider,
      Provider<EncryptedAppTicketDao> encryptedAppTicketDaoProvider,
      Provider<DownloadingAppInfoDao> downloadingAppInfoDaoProvider,
      Provider<SteamUnlockedBranchDao> steamUnlockedBranchDaoProvider) {
    this.dbProvider = dbProvider;
    this.licenseDaoProvider = licenseDaoProvider;
    this.appDaoProvider = appDaoProvider;
    this.changeNumbersDaoProvider = changeNumbersDaoProvider;
    this.appInfoDaoProvider = appInfoDaoProvider;
    this.fileChangeListsDaoProvider = fileChangeListsDaoProvider;
    this.steamFileHashCacheDaoProvider = steamFileHashCacheDaoProvider;
    this.cachedLicenseDaoProvider = cachedLicenseDaoProvider;
    this.encryptedAppTicketDaoProvider = encryptedAppTicketDaoProvider;
    this.downloadingAppInfoDaoProvider = downloadingAppInfoDaoProvider;
    this.steamUnlockedBranchDaoProvider = steamUnlockedBranchDaoProvider;
  }

  // Returns the MembersInjector interface type, so callers don't depend on this concrete class.
  public static MembersInjector<SteamService> create(Provider<PluviaDatabase> dbProvider,
      Provider<SteamLicenseDao> licenseDaoProvider, Provider<SteamAppDao> appDaoProvider,
      Provider<ChangeNumbersDao> changeNumbersDaoProvider,
      Provider<AppInfoDao> appInfoDaoProvider,
      Provider<FileChangeListsDao> fileChangeListsDaoProvider,
      Provider<SteamFileHashCacheDao> steamFileHashCacheDaoProvider,
      Provider<CachedLicenseDao> cachedLicenseDaoProvider,
      Provider<EncryptedAppTicketDao> encryptedAppTicketDaoProvider,
      Provider<DownloadingAppInfoDao> downloadingAppInfoDaoProvider,
      Provider<SteamUnlockedBranchDao> steamUnlockedBranchDaoProvider) {
    // The providers pass straight through without wrapping, since they already have the
    // dagger.internal type.
    return new SteamService_MembersInjector(dbProvider, licenseDaoProvider, appDaoProvider, changeNumbersDaoProvider, appInfoDaoProvider, fileChangeListsDaoProvider, steamFileHashCacheDaoProvider, cachedLicenseDaoProvider, encryptedAppTicketDaoProvider, downloadingAppInfoDaoProvider, steamUnlockedBranchDaoProvider);
  }

  public static MembersInjector<SteamService> create(
      javax.inject.Provider<PluviaDatabase> dbProvider,
      javax.inject.Provider<SteamLicenseDao> licenseDaoProvider,
      javax.inject.Provider<SteamAppDao> appDaoProvider,
      javax.inject.Provider<ChangeNumbersDao> changeNumbersDaoProvider,
      javax.inject.Provider<AppInfoDao> appInfoDaoProvider,
      javax.inject.Provider<FileChangeListsDao> fileChangeListsDaoProvider,
      javax.inject.Provider<SteamFileHashCacheDao> steamFileHashCacheDaoProvider,
      javax.inject.Provider<CachedLicenseDao> cachedLicenseDaoProvider,
      javax.inject.Provider<EncryptedAppTicketDao> encryptedAppTicketDaoProvider,
      javax.inject.Provider<DownloadingAppInfoDao> downloadingAppInfoDaoProvider,
      javax.inject.Provider<SteamUnlockedBranchDao> steamUnlockedBranchDaoProvider) {
    // Each of the eleven javax.inject providers is wrapped with Providers.asDaggerProvider,
    // keeping the parameter order.
    return new SteamService_MembersInjector(Providers.asDaggerProvider(dbProvider), Providers.asDaggerProvider(licenseDaoProvider), Providers.asDaggerProvider(appDaoProvider), Providers.asDaggerProvider(changeNumbersDaoProvider), Providers.asDaggerProvider(appInfoDaoProvider), Providers.asDaggerProvider(fileChangeListsDaoProvider), Providers.asDaggerProvider(steamFileHashCacheDaoProvider), Providers.asDaggerProvider(cachedLicenseDaoProvider), Providers.asDaggerProvider(encryptedAppTicketDaoProvider), Providers.asDaggerProvider(downloadingAppInfoDaoProvider), Providers.asDaggerProvider(steamUnlockedBranchDaoProvider));
  }

  // Each provider's get() runs exactly once per call, so a provider that creates new objects
  // yields fresh DAOs for each injected service. If one provider throws, fields earlier in the
  // sequence stay set and later ones keep their prior values.
  @Override
  public void injectMembers(SteamService instance) {
    // The database is assigned first, but every DAO comes from its own provider rather than being
    // derived from this field.
    injectDb(instance, dbProvider.get());
    injectLicenseDao(instance, licenseDaoProvider.get());
    injectAppDao(instance, appDaoProvider.get());
    injectChangeNumbersDao(instance, changeNumbersDaoProvider.get());
    injectAppInfoDao(instance, appInfoDaoProvider.get());
    injectFileChangeListsDao(instance, fileChangeListsDaoProvider.get());
    injectSteamFileHashCacheDao(instance, steamFileHashCacheDaoProvider.get());
    injectCachedLicenseDao(instance, cachedLicenseDaoProvider.get());
    injectEncryptedAppTicketDao(instance, encryptedAppTicketDaoProvider.get());
    injectDownloadingAppInfoDao(instance, downloadingAppInfoDaoProvider.get());
    // Runs last, so by the time this assignment happens the other ten fields have already been
    // filled by the same call.
    injectSteamUnlockedBranchDao(instance, steamUnlockedBranchDaoProvider.get());
  }

  // No null check is made here or in any sibling inject method; whatever value is passed,
  // including null, is stored as is.
  public static void injectDb(SteamService instance, PluviaDatabase db) {
    instance.db = db;
  }

  public static void injectLicenseDao(SteamService instance, SteamLicenseDao licenseDao) {
    instance.licenseDao = licenseDao;
  }

  public static void injectAppDao(SteamService instance, SteamAppDao appDao) {
    instance.appDao = appDao;
  }

  public static void injectChangeNumbersDao(SteamService instance, ChangeNumbersDao changeNumbersDao) {
    instance.changeNumbersDao = changeNumbersDao;
  }

  public static void injectAppInfoDao(SteamService instance, AppInfoDao appInfoDao) {
    instance.appInfoDao = appInfoDao;
  }

  public static void injectFileChangeListsDao(SteamService instance,
      FileChangeListsDao fileChangeListsDao) {
    instance.fileChangeListsDao = fileChangeListsDao;
  }

  public static void injectSteamFileHashCacheDao(SteamService instance,
      SteamFileHashCacheDao steamFileHashCacheDao) {
    instance.steamFileHashCacheDao = steamFileHashCacheDao;
  }

  public static void injectCachedLicenseDao(SteamService instance,
      CachedLicenseDao cachedLicenseDao) {
    instance.cachedLicenseDao = cachedLicenseDao;
  }

  public static void injectEncryptedAppTicketDao(SteamService instance,
      EncryptedAppTicketDao encryptedAppTicketDao) {
    instance.encryptedAppTicketDao = encryptedAppTicketDao;
  }

  public static void injectDownloadingAppInfoDao(SteamService instance,
      DownloadingAppInfoDao downloadingAppInfoDao) {
    instance.downloadingAppInfoDao = downloadingAppInfoDao;
  }

  // The final member set, matching its place as the last step of injectMembers.
  public static void injectSteamUnlockedBranchDao(SteamService instance,
      SteamUnlockedBranchDao steamUnlockedBranchDao) {
    instance.steamUnlockedBranchDao = steamUnlockedBranchDao;
  }
}
