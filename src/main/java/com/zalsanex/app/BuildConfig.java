package com.zalsanex.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalsanex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100551;
  public static final String VERSION_NAME = "1.0.55";
  public static final String UTSVersion = "41443044323238";
  public static final String OAK = "YOUR_OAK";
}
