package dev.cyvinex.manager;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "dev.cyvinex.manager";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.0.11-download-fix";
  public static final String MANIFEST_URL = "https://files.example/downloads/apps-manifest.json";
}
