package com.alvavex.svenbenny.whitelabelapplication;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.catalogapp";
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 16071448;
  public static final String VERSION_NAME = "6.7";
  public static final String BUILD_TYPE = "release";
  public static final boolean PLOT_PROJECTS_ENABLED = false;
  public static final String MANIFEST_GIT_SHA = "37337c1";
  public static final String SVENBENNY_VERSION = "9.0.0";
}
