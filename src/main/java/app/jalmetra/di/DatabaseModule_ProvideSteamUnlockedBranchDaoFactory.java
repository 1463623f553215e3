/*
 * Supplies a SteamUnlockedBranchDao to the Dagger graph by asking the DatabaseModule instance for
 * it, using a PluviaDatabase pulled from dbProvider on each get(). The two create overloads accept
 * either provider type. The static provide method lets callers skip the factory object and still
 * get the non-null check.
 */
package app.jalmetra.di;

import app.jalmetra.db.PluviaDatabase;
import app.jalmetra.db.dao.SteamUnlockedBranchDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class DatabaseModule_ProvideSteamUnlockedBranchDaoFactory implements Factory<SteamUnlockedBranchDao> {
  private final DatabaseModule module;

  private final Provider<PluviaDatabase> dbProvider;

  public DatabaseModule_ProvideSteamUnlockedBranchDaoFactory(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public SteamUnlockedBranchDao get() {
    // The database is fetched on every call; whether it is the same object each time depends on
    // how dbProvider is bound.
    return provideSteamUnlockedBranchDao(module, dbProvider.get());
  }

  public static DatabaseModule_ProvideSteamUnlockedBranchDaoFactory create(DatabaseModule module,
      javax.inject.Provider<PluviaDatabase> dbProvider) {
    // A javax.inject provider is wrapped with Providers.asDaggerProvider so the field always holds
    // the dagger.internal type.
    return new DatabaseModule_ProvideSteamUnlockedBranchDaoFactory(module, Providers.asDaggerProvider(dbProvider));
  }

  public static DatabaseModule_ProvideSteamUnlockedBranchDaoFactory create(DatabaseModule module,
      Provider<PluviaDatabase> dbProvider) {
    return new DatabaseModule_ProvideSteamUnlockedBranchDaoFactory(module, dbProvider);
  }

  public static SteamUnlockedBranchDao provideSteamUnlockedBranchDao(DatabaseModule instance,
      PluviaDatabase db) {
    // checkNotNullFromProvides throws if the module method returns null, so a null DAO fails here
    // rather than at a later use.
    return Preconditions.checkNotNullFromProvides(instance.provideSteamUnlockedBranchDao(db));
  }
}
