/*
 * Fills the three injectable fields of an existing AmazonService. injectMembers pulls a
 * NotificationHelper, an AmazonManager and an AmazonDownloadManager from their providers and
 * passes each to a static setter that assigns the field directly. The setters write fields rather
 * than call a constructor, so the service is built elsewhere and its fields hold null until it is
 * handed in here. Each static setter can also be called alone to set a single field.
 */
package app.jalmetra.service.amazon;

import app.jalmetra.service.NotificationHelper;

import dagger.MembersInjector;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class AmazonService_MembersInjector implements MembersInjector<AmazonService> {
  private final Provider<NotificationHelper> notificationHelperProvider;

  private final Provider<AmazonManager> amazonManagerProvider;

  private final Provider<AmazonDownloadManager> amazonDownloadManagerProvider;

  public AmazonService_MembersInjector(Provider<NotificationHelper> notificationHelperProvider,
      Provider<AmazonManager> amazonManagerProvider,
      Provider<AmazonDownloadManager> amazonDownloadManagerProvider) {
    this.notificationHelperProvider = notificationHelperProvider;
    this.amazonManagerProvider = amazonManagerProvider;
    this.amazonDownloadManagerProvider = amazonDownloadManagerProvider;
  }

  public static MembersInjector<AmazonService> create(
      Provider<NotificationHelper> notificationHelperProvider,
      Provider<AmazonManager> amazonManagerProvider,
      Provider<AmazonDownloadManager> amazonDownloadManagerProvider) {
    return new AmazonService_MembersInjector(notificationHelperProvider, amazonManagerProvider, amazonDownloadManagerProvider);
  }

  public static MembersInjector<AmazonService> create(
      javax.inject.Provider<NotificationHelper> notificationHelperProvider,
      javax.inject.Provider<AmazonManager> amazonManagerProvider,
      javax.inject.Provider<AmazonDownloadManager> amazonDownloadManagerProvider) {
    return new AmazonService_MembersInjector(Providers.asDaggerProvider(notificationHelperProvider), Providers.asDaggerProvider(amazonManagerProvider), Providers.asDaggerProvider(amazonDownloadManagerProvider));
  }

  @Override
  public void injectMembers(AmazonService instance) {
    // Fields are set in this order, and each provider is queried once per call; calling
    // injectMembers again replaces all three references with whatever the providers return at that
    // time.
    injectNotificationHelper(instance, notificationHelperProvider.get());
    injectAmazonManager(instance, amazonManagerProvider.get());
    injectAmazonDownloadManager(instance, amazonDownloadManagerProvider.get());
  }

  public static void injectNotificationHelper(AmazonService instance,
      NotificationHelper notificationHelper) {
    // Direct assignment means this field in AmazonService cannot be private; it is reached from
    // this same package.
    instance.notificationHelper = notificationHelper;
  }

  public static void injectAmazonManager(AmazonService instance, AmazonManager amazonManager) {
    instance.amazonManager = amazonManager;
  }

  public static void injectAmazonDownloadManager(AmazonService instance,
      AmazonDownloadManager amazonDownloadManager) {
    instance.amazonDownloadManager = amazonDownloadManager;
  }
}
