package com.daldedor.ukrdradioapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daldedor.spiritfm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SpiritFM";
  public static final int VERSION_CODE = 427;
  public static final String VERSION_NAME = "2.3.10";
}
