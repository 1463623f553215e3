/*
 * Gives the application its singleton component. The component manager is created with the
 * application, but the supplier that builds the graph runs only when generatedComponent() is first
 * called.
 */
package app.jalmetra;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base of PluviaApp, in the shape Hilt generates: it creates the app component when first asked
 * for it and injects the app in onCreate.
 */
public abstract class Hilt_PluviaApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerPluviaApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_PluviaApp.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    // Injects before super.onCreate(), so the DAO fields are set by the time it returns. The
    // injected flag keeps a repeated call from injecting twice.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((PluviaApp_GeneratedInjector) generatedComponent()).injectPluviaApp((PluviaApp) this);
    }
  }
}
