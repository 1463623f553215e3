/*
 * Makes GOGManager objects from a GOGGameDao and an Android Context supplied by providers. get
 * resolves both and calls newInstance, which runs the constructor. newInstance can also be called
 * directly with ready objects, bypassing the providers.
 */
package app.jalmetra.service.gog;

import android.content.Context;

import app.jalmetra.db.dao.GOGGameDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GOGManager_Factory implements Factory<GOGManager> {
  private final Provider<GOGGameDao> gogGameDaoProvider;

  private final Provider<Context> contextProvider;

  /**
   * Holding providers instead of values defers obtaining the DAO and Context until get is called.
   */
  public GOGManager_Factory(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<Context> contextProvider) {
    this.gogGameDaoProvider = gogGameDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GOGManager get() {
    // Each call returns a new GOGManager, which is what GOGDownloadManager_Factory receives when
    // its GOGManager provider is backed by this factory.
    return newInstance(gogGameDaoProvider.get(), contextProvider.get());
  }

  public static GOGManager_Factory create(javax.inject.Provider<GOGGameDao> gogGameDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new GOGManager_Factory(Providers.asDaggerProvider(gogGameDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GOGManager_Factory create(Provider<GOGGameDao> gogGameDaoProvider,
      Provider<Context> contextProvider) {
    return new GOGManager_Factory(gogGameDaoProvider, contextProvider);
  }

  public static GOGManager newInstance(GOGGameDao gogGameDao, Context context) {
    return new GOGManager(gogGameDao, context);
  }
}
