/*
 * Assembles EpicOverlayManager objects from an EpicManager and an EpicDownloadManager, each drawn
 * from its own provider. get queries both providers and hands the results to newInstance, which
 * calls the constructor. The create overloads let callers supply javax.inject or Dagger providers.
 */
package app.jalmetra.service.epic;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicOverlayManager_Factory implements Factory<EpicOverlayManager> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  public EpicOverlayManager_Factory(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
  }

  @Override
  public EpicOverlayManager get() {
    // The EpicManager provider is asked before the EpicDownloadManager provider. Because
    // EpicDownloadManager_Factory also builds its object from an EpicManager, both receive the
    // same EpicManager only if that provider returns one shared instance.
    return newInstance(epicManagerProvider.get(), epicDownloadManagerProvider.get());
  }

  public static EpicOverlayManager_Factory create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicOverlayManager_Factory(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider));
  }

  public static EpicOverlayManager_Factory create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider) {
    return new EpicOverlayManager_Factory(epicManagerProvider, epicDownloadManagerProvider);
  }

  public static EpicOverlayManager newInstance(EpicManager epicManager,
      EpicDownloadManager epicDownloadManager) {
    return new EpicOverlayManager(epicManager, epicDownloadManager);
  }
}
