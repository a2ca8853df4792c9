package jtzf.jjt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jtzf.jjt";
  public static final String BUILD_TYPE = "release";
  public static final String UTSVersion = "32314236443544";
  public static final String OAK = "YOUR_OAK_APP_KEY";
  public static final int VERSION_CODE = 405;
  public static final String VERSION_NAME = "4.0.5";
}
