package com.seldetor.activity;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mbr.camellia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "4.6.3";
  public static final String CAM_FULL_VERSION_URL = "market://details?id= com.mbr.camellia";
  public static final String CAM_RELEASE_DATE = "(R20151220)";
}
