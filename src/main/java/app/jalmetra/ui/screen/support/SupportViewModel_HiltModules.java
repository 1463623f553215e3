package app.jalmetra.ui.screen.support;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Holder for the two modules that register SupportViewModel under its class key; it is never
 * instantiated.
 */
public final class SupportViewModel_HiltModules {
  private SupportViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SupportViewModel.class)
    public abstract ViewModel binds(SupportViewModel vm);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SupportViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
