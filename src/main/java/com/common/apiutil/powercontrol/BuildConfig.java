package com.common.apiutil.powercontrol;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    /**
     * Module Name.
     */
    public static final String LIBRARY_NAME = "POWER";
    /**
     * Module Package Name.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.common.apiutil.powercontrol";
    /**
     * Module Minimum SDK Version.
     */
    public static final int LIBRARY_MIN_SDK = 25;
    /**
     * Module Build Type .
     */
    public static final String BUILD_TYPE = "release";
    /**
     * Module Build Version.
     */
    public static final String LIBRARY_BUILD_VERSION = "v1.0.6";
    /**
     * Module Build Date.
     */
    public static final String LIBRARY_BUILD_DATE = "20240820";
    /**
     * Module Build Time Stamp.
     */
    public static final long LIBRARY_BUILD_TIME = 1724147703009L;
}
