package salary.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "salary.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 218001;
  public static final String VERSION_NAME = "2.8.1";
}
