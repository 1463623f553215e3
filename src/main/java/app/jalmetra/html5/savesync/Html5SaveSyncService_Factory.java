/*
 * Creates Html5SaveSyncService instances for Dagger from a Context provider. The Context is
 * resolved afresh on each get(), and a new service is built every time. create accepts either
 * provider type and wraps javax.inject providers into the stored dagger.internal type; newInstance
 * builds the service directly from a resolved Context.
 */
package app.jalmetra.html5.savesync;

import android.content.Context;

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
public final class Html5SaveSyncService_Factory implements Factory<Html5SaveSyncService> {
  private final Provider<Context> contextProvider;

  public Html5SaveSyncService_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Html5SaveSyncService get() {
    // No service is cached here; each call constructs a new one.
    return newInstance(contextProvider.get());
  }

  public static Html5SaveSyncService_Factory create(javax.inject.Provider<Context> contextProvider) {
    return new Html5SaveSyncService_Factory(Providers.asDaggerProvider(contextProvider));
  }

  public static Html5SaveSyncService_Factory create(Provider<Context> contextProvider) {
    return new Html5SaveSyncService_Factory(contextProvider);
  }

  public static Html5SaveSyncService newInstance(Context context) {
    return new Html5SaveSyncService(context);
  }
}
