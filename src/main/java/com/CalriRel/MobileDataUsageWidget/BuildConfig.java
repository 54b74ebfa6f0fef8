package com.CalriRel.MobileDataUsageWidget;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.CalriRel.MobileDataUsageWidget";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.51";
  public static final int VERSION_CODE = 3;
}
