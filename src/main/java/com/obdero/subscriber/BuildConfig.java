package com.obdero.subscriber;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.subscriber";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.2.6";
  public static final String API_BASE_URL = "https://accounts.isp.example/";
}
