package com.belrotix.color_road;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrotix.color_road";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 33343;
  public static final String VERSION_NAME = "4.4.15";
}
