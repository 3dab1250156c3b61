package com.lannotor.doloff;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lannotor.doloff";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.02";
  public static final int VERSION_CODE = 10402;
}
