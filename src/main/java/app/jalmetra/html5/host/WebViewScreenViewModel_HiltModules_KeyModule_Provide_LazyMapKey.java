/*
 * Holds the class name string used as the lazy key for KeyModule's entry of
 * WebViewScreenViewModel, plus a static field of that type left null.
 */
package app.jalmetra.html5.host;

public final class WebViewScreenViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  @SuppressWarnings(
      {
          "unused",
          "StaticAssignmentOfThrowable"
      }
  )
  static WebViewScreenViewModel keepFieldType = null;

  public static String lazyClassKeyName = "app.jalmetra.html5.host.WebViewScreenViewModel";
}
