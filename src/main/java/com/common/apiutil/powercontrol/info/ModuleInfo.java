/*
 * Exposes the power-control library's BuildConfig constants through static getters and joins them
 * into one JSON-style object string in getAllInformation. Each getter only returns a compile-time
 * constant, so results never change within one build and no setup call is needed.
 */
package com.common.apiutil.powercontrol.info;

import com.common.apiutil.powercontrol.BuildConfig;

public class ModuleInfo {

    public static String getName() {
        return BuildConfig.LIBRARY_NAME;
    }

    public static String getPackageName() {
        return BuildConfig.LIBRARY_PACKAGE_NAME;
    }

    public static String getVersion() {
        return BuildConfig.LIBRARY_BUILD_VERSION;
    }

    public static int getMinsdk() {
        return BuildConfig.LIBRARY_MIN_SDK;
    }

    public static String getBuildDate() {
        return BuildConfig.LIBRARY_BUILD_DATE;
    }

    public static long getBuildTimestamp() {
        return BuildConfig.LIBRARY_BUILD_TIME;
    }

    /**
     * Strings are concatenated without escaping; Minsdk and BuildTime are written as bare numbers,
     * while the other four fields are quoted.
     */
    public static String getAllInformation() {
        return "{" +
                "\"ModuleName\": \"" + getName() + "\", " +
                "\"PackageName\": \"" + getPackageName() + "\", " +
                "\"Version\": \"" + getVersion() + "\", " +
                "\"Minsdk\": " + getMinsdk() + ", " +
                "\"BuildDate\": \"" + getBuildDate() + "\", " +
                "\"BuildTime\": " + getBuildTimestamp() +
                "}";
    }
}
