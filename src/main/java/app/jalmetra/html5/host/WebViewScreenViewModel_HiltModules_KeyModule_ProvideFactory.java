/*
 * Exposes KeyModule.provide() as a Factory<Boolean>. get() and the static provide() both delegate
 * to it, and get() boxes the result. create() returns one shared instance held in a nested class,
 * which the JVM initializes lazily and thread-safely on first access.
 */
package app.jalmetra.html5.host;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class WebViewScreenViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WebViewScreenViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WebViewScreenViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final WebViewScreenViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WebViewScreenViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
