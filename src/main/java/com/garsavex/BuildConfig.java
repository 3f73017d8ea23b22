package com.garsavex;

/**
 * Автоматически сгенерированный класс. Не редактировать.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garsavex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "garsavexGoogle";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String VARIANT_VERSION_NAME = "6.13.5";
  public static final int VARIANT_VERSION_CODE = 219;
}
