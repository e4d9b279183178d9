package com.garberex.plateauguardian;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.gyzw.guardian";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean ALLOW_DEMO_LOGIN_HINTS = true;
    public static final boolean ENABLE_AMAP_LOCATION_PROVIDER = false;
}
