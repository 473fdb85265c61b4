package jp.co.obraria.app.android.lib.commons.security.popgate;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.obraria.app.android.lib.commons.security.popgate";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
