package jp.ixsavel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "jp.ixsavel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 60603;
  public static final String VERSION_NAME = "6.6.3";
  // Fields from default config.
  public static final String AUTHORITY = "jp.ixsavel.content.provider.talk.search";
}
