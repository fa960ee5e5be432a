package com.soltador.axios;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soltador.axios";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.6168";
  public static final int VERSION_CODE = 100006168;
}
