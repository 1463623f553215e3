/*
 * Registers WebViewScreenViewModel with Hilt's view model maps. BindsModule binds the class into a
 * ViewModel map under a lazy class key, and KeyModule puts true into a boolean map under the same
 * key. The private constructors leave these classes usable only as Dagger module declarations.
 */
package app.jalmetra.html5.host;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WebViewScreenViewModel_HiltModules {
  private WebViewScreenViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(WebViewScreenViewModel.class)
    public abstract ViewModel binds(WebViewScreenViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(WebViewScreenViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
