/*
 * Creates NotificationHelper instances for Dagger from an application Context provider. The
 * Context is resolved afresh on each get(), and a new helper is built every time. create accepts
 * either provider type and wraps javax.inject providers into the stored dagger.internal type;
 * newInstance builds the helper directly from a resolved Context.
 */
package app.jalmetra.service;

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
public final class NotificationHelper_Factory implements Factory<NotificationHelper> {
  private final Provider<Context> appContextProvider;

  public NotificationHelper_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public NotificationHelper get() {
    // No helper is cached here; each call constructs a new one.
    return newInstance(appContextProvider.get());
  }

  public static NotificationHelper_Factory create(javax.inject.Provider<Context> appContextProvider) {
    return new NotificationHelper_Factory(Providers.asDaggerProvider(appContextProvider));
  }

  public static NotificationHelper_Factory create(Provider<Context> appContextProvider) {
    return new NotificationHelper_Factory(appContextProvider);
  }

  public static NotificationHelper newInstance(Context appContext) {
    return new NotificationHelper(appContext);
  }
}
