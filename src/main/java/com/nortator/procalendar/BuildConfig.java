package com.nortator.procalendar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean ENABLE_LOGGING = false;
  public static final String APPLICATION_ID = "com.nortator.procalendar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "yyb";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.2.2";
}
