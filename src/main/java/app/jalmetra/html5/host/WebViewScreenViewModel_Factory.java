/*
 * Builds WebViewScreenViewModel instances for the Dagger graph from three providers: the
 * application Context, the Html5SaveSyncService and the Html5DiagnosticBridge. get() resolves each
 * provider anew and passes the results in constructor order to newInstance, so each call yields a
 * new view model, while the sharing of each dependency follows its own binding. The two create
 * overloads accept either javax.inject or dagger.internal providers and wrap the former, so the
 * stored fields share one type.
 */
package app.jalmetra.html5.host;

import android.content.Context;

import app.jalmetra.html5.savesync.Html5SaveSyncService;
import app.jalmetra.html5.shim.Html5DiagnosticBridge;

import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.Providers;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WebViewScreenViewModel_Factory implements Factory<WebViewScreenViewModel> {
  private final Provider<Context> appContextProvider;

  private final Provider<Html5SaveSyncService> html5SaveSyncServiceProvider;

  private final Provider<Html5DiagnosticBridge> html5DiagnosticBridgeProvider;

  public WebViewScreenViewModel_Factory(Provider<Context> appContextProvider,
      Provider<Html5SaveSyncService> html5SaveSyncServiceProvider,
      Provider<Html5DiagnosticBridge> html5DiagnosticBridgeProvider) {
    this.appContextProvider = appContextProvider;
    this.html5SaveSyncServiceProvider = html5SaveSyncServiceProvider;
    this.html5DiagnosticBridgeProvider = html5DiagnosticBridgeProvider;
  }

  @Override
  public WebViewScreenViewModel get() {
    // Providers are resolved in argument order on every call; nothing is cached here.
    return newInstance(appContextProvider.get(), html5SaveSyncServiceProvider.get(), html5DiagnosticBridgeProvider.get());
  }

  public static WebViewScreenViewModel_Factory create(
      javax.inject.Provider<Context> appContextProvider,
      javax.inject.Provider<Html5SaveSyncService> html5SaveSyncServiceProvider,
      javax.inject.Provider<Html5DiagnosticBridge> html5DiagnosticBridgeProvider) {
    // Each javax.inject provider is adapted separately through Providers.asDaggerProvider before
    // it reaches the constructor.
    return new WebViewScreenViewModel_Factory(Providers.asDaggerProvider(appContextProvider), Providers.asDaggerProvider(html5SaveSyncServiceProvider), Providers.asDaggerProvider(html5DiagnosticBridgeProvider));
  }

  public static WebViewScreenViewModel_Factory create(Provider<Context> appContextProvider,
      Provider<Html5SaveSyncService> html5SaveSyncServiceProvider,
      Provider<Html5DiagnosticBridge> html5DiagnosticBridgeProvider) {
    return new WebViewScreenViewModel_Factory(appContextProvider, html5SaveSyncServiceProvider, html5DiagnosticBridgeProvider);
  }

  // Static, so a view model can be built from already resolved dependencies without a factory
  // instance.
  public static WebViewScreenViewModel newInstance(Context appContext,
      Html5SaveSyncService html5SaveSyncService, Html5DiagnosticBridge html5DiagnosticBridge) {
    return new WebViewScreenViewModel(appContext, html5SaveSyncService, html5DiagnosticBridge);
  }
}
