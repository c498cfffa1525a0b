package com.talrilin;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.talrilin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wocloud";
  public static final int VERSION_CODE = 142;
  public static final String VERSION_NAME = "1.4.2";
  public static final boolean ISIPTV = false;
  public static final boolean AUTO_UPDATE = true;
}
