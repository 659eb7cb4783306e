package com.dorrorel.qry;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorrorel.qry";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "1.2.6";
  public static final String UTSVersion ="42443936323444" ;
  public static final String OAK ="YOUR_APP_KEY" ;
}
