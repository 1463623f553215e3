package app.jalmetra.ui.model;

/**
 * lazyClassKeyName must match LibraryViewModel's fully qualified name exactly.
 */
public final class LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Reference to the @BinderType class
   */
  static LibraryViewModel keepFieldType;

  /**
   * The lazy class name for the @BinderType class
   */
  public static String lazyClassKeyName = "app.jalmetra.ui.model.LibraryViewModel";
}
