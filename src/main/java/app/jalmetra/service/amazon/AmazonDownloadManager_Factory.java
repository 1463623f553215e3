/*
 * Builds AmazonDownloadManager objects for dependency injection. get pulls an AmazonManager from
 * the held provider and hands it to newInstance, which calls the constructor, so each get yields a
 * new AmazonDownloadManager.
 */
package app.jalmetra.service.amazon;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AmazonDownloadManager_Factory implements Factory<AmazonDownloadManager> {
  private final Provider<AmazonManager> amazonManagerProvider;

  public AmazonDownloadManager_Factory(Provider<AmazonManager> amazonManagerProvider) {
    this.amazonManagerProvider = amazonManagerProvider;
  }

  @Override
  public AmazonDownloadManager get() {
    // The provider is asked again on every call, so whether the AmazonManager is shared depends on
    // how that provider was bound.
    return newInstance(amazonManagerProvider.get());
  }

  public static AmazonDownloadManager_Factory create(
      javax.inject.Provider<AmazonManager> amazonManagerProvider) {
    return new AmazonDownloadManager_Factory(Providers.asDaggerProvider(amazonManagerProvider));
  }

  public static AmazonDownloadManager_Factory create(
      Provider<AmazonManager> amazonManagerProvider) {
    return new AmazonDownloadManager_Factory(amazonManagerProvider);
  }

  public static AmazonDownloadManager newInstance(AmazonManager amazonManager) {
    return new AmazonDownloadManager(amazonManager);
  }
}
