package com.common.apiutil.powercontrol.info;

public class ModuleInfo {

    public static String getName() {
        return "POWER";
    }

    public static String getPackageName() {
        return "com.common.apiutil.powercontrol";
    }

    public static String getVersion() {
        return "v1.0.6";
    }

    public static int getMinsdk() {
        return 25;
    }

    public static String getBuildDate() {
        return "20240820";
    }

    public static long getBuildTimestamp() {
        return 1724147703009L;
    }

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
