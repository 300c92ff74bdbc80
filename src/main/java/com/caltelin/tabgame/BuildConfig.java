package com.caltelin.tabgame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltelin.mosega";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mosega";
  public static final int VERSION_CODE = 2310;
  public static final String VERSION_NAME = "2.3.10";
}
