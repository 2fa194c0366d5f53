package com.obvoza.zen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvoza.zen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official_local";
  public static final int VERSION_CODE = 48;
  public static final String VERSION_NAME = "1.1.26";
}
