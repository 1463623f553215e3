/*
 * Injects an EpicManager, an EpicDownloadManager and an EpicOverlayManager into the fields of an
 * EpicService that already exists. injectMembers fetches one value from each provider and routes
 * it through a static setter that assigns the matching field; these setters can also be used on
 * their own. Both create overloads return the same injector type, and the javax.inject one adapts
 * each provider through Providers.asDaggerProvider.
 */
package app.jalmetra.service.epic;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class EpicService_MembersInjector implements MembersInjector<EpicService> {
  private final Provider<EpicManager> epicManagerProvider;

  private final Provider<EpicDownloadManager> epicDownloadManagerProvider;

  private final Provider<EpicOverlayManager> epicOverlayManagerProvider;

  public EpicService_MembersInjector(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider,
      Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    this.epicManagerProvider = epicManagerProvider;
    this.epicDownloadManagerProvider = epicDownloadManagerProvider;
    this.epicOverlayManagerProvider = epicOverlayManagerProvider;
  }

  public static MembersInjector<EpicService> create(Provider<EpicManager> epicManagerProvider,
      Provider<EpicDownloadManager> epicDownloadManagerProvider,
      Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    return new EpicService_MembersInjector(epicManagerProvider, epicDownloadManagerProvider, epicOverlayManagerProvider);
  }

  public static MembersInjector<EpicService> create(
      javax.inject.Provider<EpicManager> epicManagerProvider,
      javax.inject.Provider<EpicDownloadManager> epicDownloadManagerProvider,
      javax.inject.Provider<EpicOverlayManager> epicOverlayManagerProvider) {
    return new EpicService_MembersInjector(Providers.asDaggerProvider(epicManagerProvider), Providers.asDaggerProvider(epicDownloadManagerProvider), Providers.asDaggerProvider(epicOverlayManagerProvider));
  }

  @Override
  public void injectMembers(EpicService instance) {
    // The EpicManager is obtained first, then the download manager, then the overlay manager. The
    // factories of the latter two also build from an EpicManager, so the service holds a single
    // shared EpicManager only if its provider returns the same instance each time.
    injectEpicManager(instance, epicManagerProvider.get());
    injectEpicDownloadManager(instance, epicDownloadManagerProvider.get());
    injectEpicOverlayManager(instance, epicOverlayManagerProvider.get());
  }

  public static void injectEpicManager(EpicService instance, EpicManager epicManager) {
    instance.epicManager = epicManager;
  }

  public static void injectEpicDownloadManager(EpicService instance,
      EpicDownloadManager epicDownloadManager) {
    instance.epicDownloadManager = epicDownloadManager;
  }

  public static void injectEpicOverlayManager(EpicService instance,
      EpicOverlayManager epicOverlayManager) {
    instance.epicOverlayManager = epicOverlayManager;
  }
}
