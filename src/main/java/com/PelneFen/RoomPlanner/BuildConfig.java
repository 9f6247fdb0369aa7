package com.PelneFen.RoomPlanner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.PelneFen.RoomPlannerLE";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "le";
  public static final int VERSION_CODE = 1754;
  public static final String VERSION_NAME = "19.2.0";
}
