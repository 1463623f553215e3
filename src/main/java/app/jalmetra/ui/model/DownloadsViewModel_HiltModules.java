/*
 * Registers DownloadsViewModel in two Dagger map multibindings under one class-name key.
 */
package app.jalmetra.ui.model;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DownloadsViewModel_HiltModules {
  private DownloadsViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the injected view model into a map of ViewModel values under its class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(DownloadsViewModel.class)
    public abstract ViewModel binds(DownloadsViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds a true entry under the same key to a map of Boolean values.
     */
    @Provides
    @IntoMap
    @LazyClassKey(DownloadsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
