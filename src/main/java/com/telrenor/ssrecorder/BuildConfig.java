package com.telrenor.ssrecorder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telrenor.ssrecorder";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.51";
  public static final int VERSION_CODE = 1051;
}
