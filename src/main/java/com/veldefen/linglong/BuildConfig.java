package com.veldefen.linglong;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veldefen.linglong";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pp_store";
    public static final int VERSION_CODE = 282;
    public static final String VERSION_NAME = "2.8.2";
}
