/*
 * Creates LibraryViewModel objects from a play-history DAO, four store DAOs and a Context, all
 * held as providers. Nothing is fetched until get() runs, which pulls one value from each provider
 * and passes them through newInstance to the constructor. The two create overloads differ only in
 * whether the providers are javax.inject ones that must be adapted first, and both end in the same
 * constructor.
 */
package app.jalmetra.ui.model;

import android.content.Context;

import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.LibraryPlayHistoryDao;
import app.jalmetra.db.dao.SteamAppDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  /**
   * Six provider fields, one per constructor parameter of the view model, stored in that parameter
   * order.
   */
  private final Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider;

  private final Provider<SteamAppDao> steamAppDaoProvider;

  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<EpicGameDao> epicGameDaoProvider;

  private final Provider<AmazonGameDao> amazonGameDaoProvider;

  private final Provider<Context> contextProvider;

  public LibraryViewModel_Factory(
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      Provider<SteamAppDao> steamAppDaoProvider, Provider<GOGGameDao> gogGameDaoProvider,
      Provider<EpicGameDao> epicGameDaoProvider, Provider<AmazonGameDao> amazonGameDaoProvider,
      Provider<Context> contextProvider) {
    this.libraryPlayHistoryDaoProvider = libraryPlayHistoryDaoProvider;
    this.steamAppDaoProvider = steamAppDaoProvider;
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.epicGameDaoProvider = epicGameDaoProvider;
    this.amazonGameDaoProvider = amazonGameDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public LibraryViewModel get() {
    // Left-to-right evaluation means the play-history provider is asked first and the Context
    // provider last. Every call returns a new view model, while whether the DAOs are shared
    // depends on how the providers were bound.
    return newInstance(libraryPlayHistoryDaoProvider.get(), steamAppDaoProvider.get(), gogGameDaoProvider.get(), epicGameDaoProvider.get(), amazonGameDaoProvider.get(), contextProvider.get());
  }

  public static LibraryViewModel_Factory create(
      javax.inject.Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      javax.inject.Provider<SteamAppDao> steamAppDaoProvider,
      javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<EpicGameDao> epicGameDaoProvider,
      javax.inject.Provider<AmazonGameDao> amazonGameDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Wraps all six javax.inject providers with Providers.asDaggerProvider, so the stored fields
    // have one type whichever overload was used.
    return new LibraryViewModel_Factory(Providers.asDaggerProvider(libraryPlayHistoryDaoProvider), Providers.asDaggerProvider(steamAppDaoProvider), Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(epicGameDaoProvider), Providers.asDaggerProvider(amazonGameDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static LibraryViewModel_Factory create(
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      Provider<SteamAppDao> steamAppDaoProvider, Provider<GOGGameDao> gogGameDaoProvider,
      Provider<EpicGameDao> epicGameDaoProvider, Provider<AmazonGameDao> amazonGameDaoProvider,
      Provider<Context> contextProvider) {
    return new LibraryViewModel_Factory(libraryPlayHistoryDaoProvider, steamAppDaoProvider, gogGameDaoProvider, epicGameDaoProvider, amazonGameDaoProvider, contextProvider);
  }

  public static LibraryViewModel newInstance(LibraryPlayHistoryDao libraryPlayHistoryDao,
      SteamAppDao steamAppDao, GOGGameDao gogGameDao, EpicGameDao epicGameDao,
      AmazonGameDao amazonGameDao, Context context) {
    // This is the single place the view model's constructor is called, so a change to its
    // parameters is made here and in get().
    return new LibraryViewModel(libraryPlayHistoryDao, steamAppDao, gogGameDao, epicGameDao, amazonGameDao, context);
  }
}
