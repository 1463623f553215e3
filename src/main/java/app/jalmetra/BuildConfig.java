package app.jalmetra;

public final class BuildConfig {
  public static final String APPLICATION_ID = "tech.examplemaker.gaming";

  public static final String BUILD_TYPE = "debug";

  public static final String FLAVOR = "legacy";

  public static final int VERSION_CODE = 32;

  public static final String VERSION_NAME = "1.4.4-catalog-beta";

  public static final String PRELOAD_BIONIC_SO = "libredirect-bionic.so";

  public static final boolean MODERN_ANDROID = false;

  public static final String REVENUECAT_API_KEY = "YOUR_REVENUECAT_API_KEY";

  public static final String POSTHOG_API_KEY = "";

  public static final String POSTHOG_HOST = "";

  public static final String CLOUD_PROJECT_NUMBER = "";

  public static final String STEAMGRIDDB_API_KEY = "";

  public static final boolean GOLD = false;

  public static final boolean XR_BUILD = false;

  public static final boolean MODERN_XR = false;

  // Field from build type: debug
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
