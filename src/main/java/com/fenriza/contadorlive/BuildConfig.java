package com.fenriza.contadorlive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fenriza.contadorlive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5.0";
  public static final String DEFAULT_URL = "https://app-server.example/";
}
