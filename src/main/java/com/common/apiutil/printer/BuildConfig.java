package com.common.apiutil.printer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    /**
     * Whether the library is built in debug mode.
     */
    public static final boolean DEBUG = false;

    /**
     * The name of the library package.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.common.apiutil.printer";

    /**
     * The name of the library.
     */
    public static final String LIBRARY_NAME ="PRINTER";

    /**
     * The build date of the library.
     */
    public static final String LIBRARY_BUILD_DATE = "20240820";

    /**
     * The build time of the library.
     */
    public static final long LIBRARY_BUILD_TIME = 1724147703012L;

    /**
     * The current build type.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The version of the library.
     */
    public static final String LIBRARY_BUILD_VERSION = "v1.0.6";

    /**
     * The minimum SDK version of the library.
     */
    public static final int LIBRARY_MIN_SDK = 25;
}
