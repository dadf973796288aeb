package com.dalraria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dalraria.appex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appexcloudwanGoogleplay";
  public static final String FLAVOR_brand = "appexcloudwan";
  public static final String FLAVOR_market = "googleplay";
  public static final int VERSION_CODE = 516;
  public static final String VERSION_NAME = "5.6.30";
  public static final Boolean SUPPORT_APPEX = true;
  public static final String MARKET = "GOOGLEPLAY";
  public static final String CHANNEL = "DalraRia";
  public static final String ASSIGN_AUTH_ORCH_URL = "auth.vendor.example";
  public static final String BACKUP_ASSIGN_AUTH_ORCH_URL = "authbak.vendor.example";
}
