/*
 * Produces EpicDownloadManager objects for injection from an EpicManager and an Android Context
 * drawn from providers. get queries both providers and delegates to newInstance. The create
 * overloads accept either javax.inject or Dagger providers and wrap the former with
 * Providers.asDaggerProvider.
 */
package app.jalmetra.service.epic;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicDownloadManager_Factory implements Factory<EpicDownloadManager> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<Context> contextProvider;

  public EpicDownloadManager_Factory(Provider<EpicManager> epicManagerProvider,
      Provider<Context> contextProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public EpicDownloadManager get() {
    // A new EpicDownloadManager is built on every call.
    return newInstance(epicManagerProvider.get(), contextProvider.get());
  }

  public static EpicDownloadManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<Context> contextProvider) {
    // Each javax.inject provider is adapted separately, so the constructor only deals with
    // Dagger's Provider type.
    return new EpicDownloadManager_Factory(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static EpicDownloadManager_Factory create(Provider<EpicManager> epicManagerProvider,
      Provider<Context> contextProvider) {
    return new EpicDownloadManager_Factory(epicManagerProvider, contextProvider);
  }

  public static EpicDownloadManager newInstance(EpicManager epicManager, Context context) {
    return new EpicDownloadManager(epicManager, context);
  }
}
