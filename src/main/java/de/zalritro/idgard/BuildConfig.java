package de.zalritro.idgard;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.zalritro.idgard";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "idgard";
  public static final int VERSION_CODE = 172;
  public static final String VERSION_NAME = "5.6.0";
  public static final String EVENTLOG = "app.vendor.example";
  public static final String WEBSOCKET = "app.vendor.example";
  public static final String DOMAIN = "app.vendor.example";
  public static final String SHAREDOMAIN = "app.vendor.example";
  public static final String APPLICATION_NAME = "idgard";
  public static final String APPLICATION_TARGET = "";
}
