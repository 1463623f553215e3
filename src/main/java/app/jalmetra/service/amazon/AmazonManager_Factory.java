/*
 * Supplies AmazonManager objects for injection from an AmazonGameDao and an Android Context, each
 * taken from its own provider. The two create overloads differ only in accepting javax.inject or
 * Dagger providers; the javax.inject ones are adapted through Providers.asDaggerProvider.
 * newInstance does the actual construction.
 */
package app.jalmetra.service.amazon;

import android.content.Context;

import app.jalmetra.db.dao.AmazonGameDao;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AmazonManager_Factory implements Factory<AmazonManager> {
  private final Provider<AmazonGameDao> amazonGameDaoProvider;

  private final Provider<Context> contextProvider;

  public AmazonManager_Factory(Provider<AmazonGameDao> amazonGameDaoProvider,
      Provider<Context> contextProvider) {
    this.amazonGameDaoProvider = amazonGameDaoProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public AmazonManager get() {
    // Java evaluates arguments left to right, so the DAO provider is queried before the Context
    // provider, and every call constructs a fresh AmazonManager.
    return newInstance(amazonGameDaoProvider.get(), contextProvider.get());
  }

  public static AmazonManager_Factory create(
      javax.inject.Provider<AmazonGameDao> amazonGameDaoProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new AmazonManager_Factory(Providers.asDaggerProvider(amazonGameDaoProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static AmazonManager_Factory create(Provider<AmazonGameDao> amazonGameDaoProvider,
      Provider<Context> contextProvider) {
    return new AmazonManager_Factory(amazonGameDaoProvider, contextProvider);
  }

  public static AmazonManager newInstance(AmazonGameDao amazonGameDao, Context context) {
    return new AmazonManager(amazonGameDao, context);
  }
}
