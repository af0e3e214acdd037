package com.norvavo.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvavo.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "applause";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "";
}
