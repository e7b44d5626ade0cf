package kz.tormebex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kz.tormebex";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.992";
  public static final int VERSION_CODE = 84;
}
