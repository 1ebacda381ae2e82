package com.melrizo.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.cineplex.androidapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cineplex";
  public static final int VERSION_CODE = 1271;
  public static final String VERSION_NAME = "9.0.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = false;
}
