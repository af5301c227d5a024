package com.belvomex.scanapicore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvomex.scanapicore";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  public static final String BUILD_DATE = "2016-04-27 15:27:28 +0000 (Wed, 27 Apr 2016)";
  public static final int BUILD_NUMBER = 0;
  public static final String INTERFACE_VERSION = "1.6.0";
  public static final String SCANAPI_REVISION = "1";
  public static final String SCANAPI_VERSION = "10.3";
}
