package com.allalin.pageslibrary;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.allalin.pageslibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 33442;
  public static final String VERSION_NAME = "10.4";
  public static final String SHOW_ELEMENTS_IN_COLOR = "false";
  public static final String SHOW_BACKGROUND_FEEDBACK = "false";
  public static final String SHOW_ENDS = "false";
  public static final String EDIT_TOUCH_WEBVIEWER = "false";
  public static final String SHOW_DIMENSIONS = "false";
}
