package com.belneza.connect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belneza.connect";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "10.11.2109.31";
  public static final int VERSION_CODE = 815;
}
