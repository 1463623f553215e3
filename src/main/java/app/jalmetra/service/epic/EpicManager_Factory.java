/*
 * Creates EpicManager objects from an EpicGameDao obtained through a provider; get asks the
 * provider for the DAO and builds a new EpicManager around it via newInstance.
 */
package app.jalmetra.service.epic;

import app.jalmetra.db.dao.EpicGameDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicManager_Factory implements Factory<EpicManager> {
  private final Provider<EpicGameDao> epicGameDaoProvider;

  public EpicManager_Factory(Provider<EpicGameDao> epicGameDaoProvider) {
    this.epicGameDaoProvider = epicGameDaoProvider;
  }

  @Override
  public EpicManager get() {
    return newInstance(epicGameDaoProvider.get());
  }

  public static EpicManager_Factory create(javax.inject.Provider<EpicGameDao> epicGameDaoProvider) {
    // This overload adapts a javax.inject provider with Providers.asDaggerProvider, so both create
    // variants end in the same constructor.
    return new EpicManager_Factory(Providers.asDaggerProvider(epicGameDaoProvider));
  }

  public static EpicManager_Factory create(Provider<EpicGameDao> epicGameDaoProvider) {
    return new EpicManager_Factory(epicGameDaoProvider);
  }

  public static EpicManager newInstance(EpicGameDao epicGameDao) {
    return new EpicManager(epicGameDao);
  }
}
