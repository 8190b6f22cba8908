package com.common.apiutil.printer.info;

public class ModuleInfo {

    public static String getName() {
        return "PRINTER";
    }

    public static String getPackageName() {
        return "com.common.apiutil.printer";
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
        return 1724147703012L;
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
