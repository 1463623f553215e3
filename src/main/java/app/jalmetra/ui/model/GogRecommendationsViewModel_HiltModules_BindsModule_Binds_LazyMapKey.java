package app.jalmetra.ui.model;

/**
 * lazyClassKeyName must match GogRecommendationsViewModel's fully qualified name exactly,
 * character for character.
 */
public final class GogRecommendationsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Reference to the @BinderType class
   */
  static GogRecommendationsViewModel keepFieldType;

  /**
   * The lazy class name for the @BinderType class
   */
  public static String lazyClassKeyName = "app.jalmetra.ui.model.GogRecommendationsViewModel";
}
