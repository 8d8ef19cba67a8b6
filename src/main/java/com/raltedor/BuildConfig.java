package com.raltedor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raltedor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "raltedor";
  public static final int VERSION_CODE = 177;
  public static final String VERSION_NAME = "177";
  public static final String ACCOUNT_AUTHORITIES = "com.raltedor.sync";
  public static final String ACCOUNT_TYPE = "com.raltedor";
  public static final Boolean DEV = false;
  public static final String PATH_CLASS = "com.raltedor";
  public static final Boolean YUTO = false;
  public static final String DB_NAME = "raltedor.db";
}
