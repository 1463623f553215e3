/*
 * Sets the gogManager and gogDownloadManager fields of an already constructed GOGService.
 * injectMembers obtains one value from each provider and passes it to a static setter that writes
 * the field directly. The static setters let a caller assign one field alone, and the create
 * overloads accept either javax.inject or Dagger providers.
 */
package app.jalmetra.service.gog;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GOGService_MembersInjector implements MembersInjector<GOGService> {
  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<GOGDownloadManager> gogDownloadManagerProvider;

  public GOGService_MembersInjector(Provider<GOGManager> gogManagerProvider,
      Provider<GOGDownloadManager> gogDownloadManagerProvider) {
    this.gogManagerProvider = gogManagerProvider;
    this.gogDownloadManagerProvider = gogDownloadManagerProvider;
  }

  public static MembersInjector<GOGService> create(Provider<GOGManager> gogManagerProvider,
      Provider<GOGDownloadManager> gogDownloadManagerProvider) {
    return new GOGService_MembersInjector(gogManagerProvider, gogDownloadManagerProvider);
  }

  public static MembersInjector<GOGService> create(
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<GOGDownloadManager> gogDownloadManagerProvider) {
    return new GOGService_MembersInjector(Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(gogDownloadManagerProvider));
  }

  @Override
  public void injectMembers(GOGService instance) {
    // The GOGManager is fetched before the download manager. A GOGDownloadManager is built from
    // its own GOGManager provider, so the two share an instance only if that provider returns the
    // same one.
    injectGogManager(instance, gogManagerProvider.get());
    injectGogDownloadManager(instance, gogDownloadManagerProvider.get());
  }

  public static void injectGogManager(GOGService instance, GOGManager gogManager) {
    instance.gogManager = gogManager;
  }

  public static void injectGogDownloadManager(GOGService instance,
      GOGDownloadManager gogDownloadManager) {
    instance.gogDownloadManager = gogDownloadManager;
  }
}
