package com.milavan.silicium;

/**
 * What this APK says about itself at runtime.
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.milavan.silicium";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 20261206;
    public static final String VERSION_NAME = "beta-20261206";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
