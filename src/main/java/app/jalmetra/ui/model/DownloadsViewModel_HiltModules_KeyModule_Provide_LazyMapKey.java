package app.jalmetra.ui.model;

/**
 * lazyClassKeyName must match DownloadsViewModel's fully qualified name exactly.
 */
public final class DownloadsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Reference to the @BinderType class
   */
  static DownloadsViewModel keepFieldType;

  /**
   * The lazy class name for the @BinderType class
   */
  public static String lazyClassKeyName = "app.jalmetra.ui.model.DownloadsViewModel";
}
