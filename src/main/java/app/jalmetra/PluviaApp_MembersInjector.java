/*
 * Fills the four DAO fields of a PluviaApp instance. A create overload builds the injector from
 * four providers, wrapping javax.inject ones with Providers.asDaggerProvider. injectMembers then
 * calls get on each provider and passes the result to a static setter, in the order GOG, Amazon,
 * app info, Epic.
 */
package app.jalmetra;

import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.AppInfoDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class PluviaApp_MembersInjector implements MembersInjector<PluviaApp> {
  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<AmazonGameDao> amazonGameDaoProvider;

  private final Provider<AppInfoDao> appInfoDaoProvider;

  private final Provider<EpicGameDao> epicGameDaoProvider;

  public PluviaApp_MembersInjector(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<AmazonGameDao> amazonGameDaoProvider, Provider<AppInfoDao> appInfoDaoProvider,
      Provider<EpicGameDao> epicGameDaoProvider) {
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.amazonGameDaoProvider = amazonGameDaoProvider;
    this.appInfoDaoProvider = appInfoDaoProvider;
    this.epicGameDaoProvider = epicGameDaoProvider;
  }

  /**
   * Factory for callers that already hold Dagger's own Provider type, so no wrapping is needed.
   */
  public static MembersInjector<PluviaApp> create(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<AmazonGameDao> amazonGameDaoProvider, Provider<AppInfoDao> appInfoDaoProvider,
      Provider<EpicGameDao> epicGameDaoProvider) {
    return new PluviaApp_MembersInjector(gogGameDaoProvider, amazonGameDaoProvider, appInfoDaoProvider, epicGameDaoProvider);
  }

  /**
   * Overload for standard javax.inject providers. Each one is adapted before use so that the
   * fields keep a single provider type.
   */
  public static MembersInjector<PluviaApp> create(
      javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<AmazonGameDao> amazonGameDaoProvider,
      javax.inject.Provider<AppInfoDao> appInfoDaoProvider,
      javax.inject.Provider<EpicGameDao> epicGameDaoProvider) {
    return new PluviaApp_MembersInjector(Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(amazonGameDaoProvider), Providers.asDaggerProvider(appInfoDaoProvider), Providers.asDaggerProvider(epicGameDaoProvider));
  }

  @Override
  public void injectMembers(PluviaApp instance) {
    injectGogGameDao(instance, gogGameDaoProvider.get());
    injectAmazonGameDao(instance, amazonGameDaoProvider.get());
    injectAppInfoDao(instance, appInfoDaoProvider.get());
    injectEpicGameDao(instance, epicGameDaoProvider.get());
  }

  /**
   * Static so it can also be called directly with a ready value. It writes the field directly, so
   * that field in PluviaApp must be visible within this package.
   */
  public static void injectGogGameDao(PluviaApp instance, GOGGameDao gogGameDao) {
    instance.gogGameDao = gogGameDao;
  }

  public static void injectAmazonGameDao(PluviaApp instance, AmazonGameDao amazonGameDao) {
    instance.amazonGameDao = amazonGameDao;
  }

  public static void injectAppInfoDao(PluviaApp instance, AppInfoDao appInfoDao) {
    instance.appInfoDao = appInfoDao;
  }

  public static void injectEpicGameDao(PluviaApp instance, EpicGameDao epicGameDao) {
    instance.epicGameDao = epicGameDao;
  }
}
