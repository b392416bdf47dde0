package com.caltaria.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.batapps.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "batapps";
  public static final int VERSION_CODE = 1081;
  public static final String VERSION_NAME = "1.0.81";
}
