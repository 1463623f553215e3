/*
 * Exposes the key module's true value as a Dagger factory by passing each get() on to
 * KeyModule.provide(). One stateless factory instance is shared.
 */
package app.jalmetra.ui.model;

import dagger.internal.Factory;

public final class GogRecommendationsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GogRecommendationsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GogRecommendationsViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Created once, on the first create() call that loads this holder class.
   */
  private static final class InstanceHolder {
    static final GogRecommendationsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GogRecommendationsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
