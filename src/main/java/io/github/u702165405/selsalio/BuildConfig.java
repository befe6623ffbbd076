package io.github.u702165405.selsalio;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "io.github.u702165405.selsalio.speed";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "0.0.14-remote-ai";
}
