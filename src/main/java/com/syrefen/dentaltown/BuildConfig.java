package com.syrefen.dentaltown;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.syrefen.dentaltown";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dentaltown";
  public static final int VERSION_CODE = 98;
  public static final String VERSION_NAME = "1.5.5.3";
}
