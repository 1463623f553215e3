/*
 * Constructs GOGDownloadManager objects from four collaborators: a GOGApiClient, a
 * GOGManifestParser, a GOGManager and an Android Context, each obtained from its own provider. get
 * queries all four and passes them to newInstance, which invokes the constructor, so every get
 * yields a fresh download manager. The two create overloads differ only in the provider type they
 * accept; the javax.inject form is wrapped with Providers.asDaggerProvider one provider at a time.
 */
package app.jalmetra.service.gog;

import android.content.Context;

import app.jalmetra.service.gog.api.GOGApiClient;
import app.jalmetra.service.gog.api.GOGManifestParser;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GOGDownloadManager_Factory implements Factory<GOGDownloadManager> {
  private final Provider<GOGApiClient> apiClientProvider;

  private final Provider<GOGManifestParser> parserProvider;

  private final Provider<GOGManager> gogManagerProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor stores the providers without calling them, so no dependency is built until get
   * runs.
   */
  public GOGDownloadManager_Factory(Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<GOGManager> gogManagerProvider,
      Provider<Context> contextProvider) {
    this.apiClientProvider = apiClientProvider;
    this.parserProvider = parserProvider;
    this.gogManagerProvider = gogManagerProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GOGDownloadManager get() {
    // Providers are called in argument order, API client first and Context last; a provider that
    // throws stops construction before the later providers are touched.
    return newInstance(apiClientProvider.get(), parserProvider.get(), gogManagerProvider.get(), contextProvider.get());
  }

  public static GOGDownloadManager_Factory create(
      javax.inject.Provider<GOGApiClient> apiClientProvider,
      javax.inject.Provider<GOGManifestParser> parserProvider,
      javax.inject.Provider<GOGManager> gogManagerProvider,
      javax.inject.Provider<Context> contextProvider) {
    return new GOGDownloadManager_Factory(Providers.asDaggerProvider(apiClientProvider), Providers.asDaggerProvider(parserProvider), Providers.asDaggerProvider(gogManagerProvider), Providers.asDaggerProvider(contextProvider));
  }

  public static GOGDownloadManager_Factory create(Provider<GOGApiClient> apiClientProvider,
      Provider<GOGManifestParser> parserProvider, Provider<GOGManager> gogManagerProvider,
      Provider<Context> contextProvider) {
    return new GOGDownloadManager_Factory(apiClientProvider, parserProvider, gogManagerProvider, contextProvider);
  }

  public static GOGDownloadManager newInstance(GOGApiClient apiClient, GOGManifestParser parser,
      GOGManager gogManager, Context context) {
    return new GOGDownloadManager(apiClient, parser, gogManager, context);
  }
}
