/*
 * Links an activity to the dependency graph. A context-available listener registered in the
 * constructor calls the subclass's inject() during super.onCreate, before the saved state holder
 * is looked up. onCreate then takes the holder from the component manager and gives it the default
 * creation extras while it is invalid; onDestroy clears it. View models from the default factory
 * are routed through Hilt's activity factory, which wraps the platform one.
 */
package app.jalmetra;

import android.content.Context;
import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.annotation.CallSuper;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * What Hilt generates for each of the app's activities (Hilt_MainActivity, Hilt_ImmersiveXrActivity):
 * the activity component, injection once a context is available, and the view model factory that
 * builds the app's view models. Each activity's own base injects it.
 */
public abstract class HiltComponentActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
  private SavedStateHandleHolder savedStateHandleHolder;

  private volatile ActivityComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  protected HiltComponentActivity() {
    super();
    addOnContextAvailableListener((Context context) -> inject());
  }

  @CallSuper
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Skipped when the application does not hold a generated component, which leaves the holder
    // null; onDestroy tolerates that.
    if (getApplication() instanceof GeneratedComponentManager) {
      savedStateHandleHolder = componentManager().getSavedStateHandleHolder();
      if (savedStateHandleHolder.isInvalid()) {
        savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras());
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (savedStateHandleHolder != null) {
      savedStateHandleHolder.clear();
    }
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ActivityComponentManager componentManager() {
    // Double-checked locking: the volatile field makes a manager created inside the lock visible
    // to threads that read it without the lock.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ActivityComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected abstract void inject();

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
