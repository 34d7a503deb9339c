package com.fenvidex.phone2crm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvidex.phone2crm.amo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CallTrackerForAmoCRM";
  public static final int VERSION_CODE = 1052;
  public static final String VERSION_NAME = "2.3.159";
}
