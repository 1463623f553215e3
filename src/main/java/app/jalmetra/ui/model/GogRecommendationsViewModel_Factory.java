/*
 * Creates GogRecommendationsViewModel objects from a play-history DAO, three store DAOs and a
 * Context, each held as a provider. Providers are stored at construction and read only in get(),
 * so dependencies are fetched once per view model built. Both create overloads end in the
 * constructor, one of them adapting javax.inject providers first, and newInstance is the single
 * call site of the view model's constructor.
 */
package app.jalmetra.ui.model;

import android.content.Context;

import app.jalmetra.db.dao.AmazonGameDao;
import app.jalmetra.db.dao.EpicGameDao;
import app.jalmetra.db.dao.GOGGameDao;
import app.jalmetra.db.dao.LibraryPlayHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GogRecommendationsViewModel_Factory implements Factory<GogRecommendationsViewModel> {
  private final Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider;

  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<EpicGameDao> epicGameDaoProvider;

  private final Provider<AmazonGameDao> amazonGameDaoProvider;

  /**
   * The Context comes last here, unlike the Downloads factory, because this order follows this
   * view model's own constructor.
   */
  private final Provider<Context> contextProvider;

  public GogRecommendationsViewModel_Factory(
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      Provider<GOGGameDao> gogGameDaoProvider, Provider<EpicGameDao> epicGameDaoProvider,
      Provider<AmazonGameDao> amazonGameDaoProvider, Provider<Context> contextProvider) {
    this.libraryPlayHistoryDaoProvider = libraryPlayHistoryDaoProvider;
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.epicGameDaoProvider = epicGameDaoProvider;
    this.amazonGameDaoProvider = amazonGameDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GogRecommendationsViewModel get() {
    // Arguments are evaluated left to right, so the play-history provider is asked first and the
    // Context provider last. Every call produces a new view model.
    return newInstance(libraryPlayHistoryDaoProvider.get(), gogGameDaoProvider.get(), epicGameDaoProvider.get(), amazonGameDaoProvider.get(), contextProvider.get());
  }

  public static GogRecommendationsViewModel_Factory create(
      javax.inject.Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<EpicGameDao> epicGameDaoProvider,
      javax.inject.Provider<AmazonGameDao> amazonGameDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject provider is wrapped into Dagger's Provider type, so this overload stores
    // the same field types as the other.
    return new GogRecommendationsViewModel_Factory(Providers.asDaggerProvider(libraryPlayHistoryDaoProvider), Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(epicGameDaoProvider), Providers.asDaggerProvider(amazonGameDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GogRecommendationsViewModel_Factory create(
      Provider<LibraryPlayHistoryDao> libraryPlayHistoryDaoProvider,
      Provider<GOGGameDao> gogGameDaoProvider, Provider<EpicGameDao> epicGameDaoProvider,
      Provider<AmazonGameDao> amazonGameDaoProvider, Provider<Context> contextProvider) {
    return new GogRecommendationsViewModel_Factory(libraryPlayHistoryDaoProvider, gogGameDaoProvider, epicGameDaoProvider, amazonGameDaoProvider, contextProvider);
  }

  public static GogRecommendationsViewModel newInstance(
      LibraryPlayHistoryDao libraryPlayHistoryDao, GOGGameDao gogGameDao,
      EpicGameDao epicGameDao, AmazonGameDao amazonGameDao, Context context) {
    // Takes ready values, so callers that already hold the DAOs and Context can skip the
    // providers.
    return new GogRecommendationsViewModel(libraryPlayHistoryDao, gogGameDao, epicGameDao, amazonGameDao, context);
  }
}
