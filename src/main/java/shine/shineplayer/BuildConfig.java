package shine.shineplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "shine.shineplayer";
  public static final String BUILD_TYPE = "mqtt";
  public static final String FLAVOR = "without_system_sign";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "20.0.0";
  // Fields from product flavor: without_system_sign
  public static final String ENVIRONMENT = "no_system";
  public static final String SOUND = "normal";
  public static final Boolean SMARTCLASS =false;
  public static final String Web = "xwalk";
  public static final String NetWork = "mqtt";
}
