package tv.belsario.metrics;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "tv.belsario.metrics";
  @Deprecated
  public static final String APPLICATION_ID = "tv.belsario.metrics";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "5.6.4-alpha8";
  // Fields from build type: debug
  public static final String MIXPANEL_FILTER = "";
  public static final String MIXPANEL_TOKEN = "";
  public static final String MIXPANEL_URL = "";
}
