package org.cytetor.smartguide.base;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "org.cytetor.smartguide.base";
  public static final String BUILD_TYPE = "garsavex";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1055;
  public static final String VERSION_NAME = "1.1055";
}
