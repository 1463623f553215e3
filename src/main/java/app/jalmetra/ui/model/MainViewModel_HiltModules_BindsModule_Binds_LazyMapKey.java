package app.jalmetra.ui.model;

/**
 * lazyClassKeyName must match MainViewModel's fully qualified name exactly.
 */
public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Reference to the @BinderType class
   */
  static MainViewModel keepFieldType;

  /**
   * The lazy class name for the @BinderType class
   */
  public static String lazyClassKeyName = "app.jalmetra.ui.model.MainViewModel";
}
