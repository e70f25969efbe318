package dk.jaltator.lilysgarden;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.jaltator.lilysgarden";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.19.0";
  public static final int VERSION_CODE = 604872;
}
