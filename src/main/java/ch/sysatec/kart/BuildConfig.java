package ch.sysatec.kart;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ch.sysatec.kart.solution";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "solution";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2016-2.2";
}
