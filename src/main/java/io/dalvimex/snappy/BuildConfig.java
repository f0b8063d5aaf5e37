package io.dalvimex.snappy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.dalvimex.goplace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goplace";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "1.5.4";
  public static final String WHITE_LABEL_STORE_ID = "9026";
  public static final boolean SHOW_MENU_CATEGORY_SPINNER = false;
  public static final String SHARE_PATH = "gp";
  public static final boolean SKIP_SYSTEM_TAB = true;
}
