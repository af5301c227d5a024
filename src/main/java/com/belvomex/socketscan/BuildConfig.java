package com.belvomex.socketscan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.BelvoMex.SocketScan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 12892288;
  public static final String VERSION_NAME = "10.3.1.37";

  // Fields from build type: release
  public static final int BUILD_YEAR = 2017;
}
