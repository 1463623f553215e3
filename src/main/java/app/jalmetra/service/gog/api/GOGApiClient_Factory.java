/*
 * Builds a GOGApiClient for Dagger by pulling a Context and a GOGManifestParser from two stored
 * providers each time get() runs. The two create overloads either wrap or accept those providers,
 * and newInstance lets a caller build the client from values it already holds.
 */
package app.jalmetra.service.gog.api;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

public final class GOGApiClient_Factory implements Factory<GOGApiClient> {
  private final Provider<Context> contextProvider;

  private final Provider<GOGManifestParser> parserProvider;

  public GOGApiClient_Factory(Provider<Context> contextProvider,
      Provider<GOGManifestParser> parserProvider) {
    this.contextProvider = contextProvider;
    this.parserProvider = parserProvider;
  }

  @Override
  public GOGApiClient get() {
    // Each call yields a new client. The context provider is asked before the parser provider,
    // matching the constructor's parameter order.
    return newInstance(contextProvider.get(), parserProvider.get());
  }

  public static GOGApiClient_Factory create(javax.inject.Provider<Context> contextProvider,
      javax.inject.Provider<GOGManifestParser> parserProvider) {
    return new GOGApiClient_Factory(Providers.asDaggerProvider(contextProvider), Providers.asDaggerProvider(parserProvider));
  }

  public static GOGApiClient_Factory create(Provider<Context> contextProvider,
      Provider<GOGManifestParser> parserProvider) {
    return new GOGApiClient_Factory(contextProvider, parserProvider);
  }

  public static GOGApiClient newInstance(Context context, GOGManifestParser parser) {
    return new GOGApiClient(context, parser);
  }
}
