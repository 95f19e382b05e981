package io.agora.fpa.proxy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "io.agora.fpa.proxy";
  public static final String BUILD_TYPE = "release";
}
