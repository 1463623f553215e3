/*
 * Creates DownloadsViewModel objects from an application Context and four DAOs, one per game
 * store, each held as a provider. The providers are fixed at construction and asked for values
 * only inside get(), so nothing is fetched until a view model is built. Both create overloads end
 * in the constructor, and newInstance is the single place that calls the view model's constructor.
 */
package app.jalmetra.ui.model;

import android.content.Context;

import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.SteamAppDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class DownloadsViewModel_Factory implements Factory<DownloadsViewModel> {
  /**
   * Field order mirrors the view model's constructor parameters, and get() reads the fields in
   * that order.
   */
  private final Provider<Context> appContextProvider;

  private final Provider<SteamAppDao> steamAppDaoProvider;

  private final Provider<EpicGameDao> epicGameDaoProvider;

  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<AmazonGameDao> amazonGameDaoProvider;

  public DownloadsViewModel_Factory(Provider<Context> appContextProvider,
      Provider<SteamAppDao> steamAppDaoProvider, Provider<EpicGameDao> epicGameDaoProvider,
      Provider<GOGGameDao> gogGameDaoProvider, Provider<AmazonGameDao> amazonGameDaoProvider) {
    this.appContextProvider = appContextProvider;
    this.steamAppDaoProvider = steamAppDaoProvider;
    this.epicGameDaoProvider = epicGameDaoProvider;
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.amazonGameDaoProvider = amazonGameDaoProvider;
  }

  @Override
  public DownloadsViewModel get() {
    // Java evaluates these arguments left to right, so the Context provider is asked first and the
    // Amazon DAO provider last. Each call builds a fresh view model even if the providers hand
    // back shared objects.
    return newInstance(appContextProvider.get(), steamAppDaoProvider.get(), epicGameDaoProvider.get(), gogGameDaoProvider.get(), amazonGameDaoProvider.get());
  }

  public static DownloadsViewModel_Factory create(
      javax.inject.Provider<Context> appContextProvider,
      javax.inject.Provider<SteamAppDao> steamAppDaoProvider,
      javax.inject.Provider<EpicGameDao> epicGameDaoProvider,
      javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<AmazonGameDao> amazonGameDaoProvider) {
    // Adapts each javax.inject provider to Dagger's Provider type, so both overloads store the
    // same field type.
    return new DownloadsViewModel_Factory(Providers.asDaggerProvider(appContextProvider), Providers.asDaggerProvider(steamAppDaoProvider), Providers.asDaggerProvider(epicGameDaoProvider), Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(amazonGameDaoProvider));
  }

  public static DownloadsViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<SteamAppDao> steamAppDaoProvider, Provider<EpicGameDao> epicGameDaoProvider,
      Provider<GOGGameDao> gogGameDaoProvider, Provider<AmazonGameDao> amazonGameDaoProvider) {
    return new DownloadsViewModel_Factory(appContextProvider, steamAppDaoProvider, epicGameDaoProvider, gogGameDaoProvider, amazonGameDaoProvider);
  }

  public static DownloadsViewModel newInstance(Context appContext, SteamAppDao steamAppDao,
      EpicGameDao epicGameDao, GOGGameDao gogGameDao, AmazonGameDao amazonGameDao) {
    return new DownloadsViewModel(appContext, steamAppDao, epicGameDao, gogGameDao, amazonGameDao);
  }
}
