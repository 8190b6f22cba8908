/*
 * Reports the core module's build constants, read from BuildConfig, either one at a time through
 * static getters or all together as a single JSON-style object string.
 */
package com.common.apiutil.core.info;

import com.common.apiutil.core.BuildConfig;

public class ModuleInfo {


    /**
     * Builds the object by hand with no escaping, so the text is valid JSON only while the string
     * constants hold no quotes or backslashes; Minsdk and BuildTime are written as bare numbers.
     */
    public static String getAllInformation(){
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");
        stringBuilder.append("\"ModuleName\": \"") .append(getName()).append("\", ");
        stringBuilder.append("\"PackageName\": \"").append(getPackageName()).append("\", ");
        stringBuilder.append("\"Version\": \"").append(getVersion()).append("\", ");
        stringBuilder.append("\"Minsdk\": ").append(getMinsdk()).append(", ");
        stringBuilder.append("\"BuildDate\": \"").append(getBuildDate()).append("\", ");
        stringBuilder.append("\"BuildTime\": ").append(getBuildTimestamp());
        stringBuilder.append("}");

        return  stringBuilder.toString();
    }

    public static String getName(){
        return BuildConfig.LIBRARY_NAME;
    }

    public static String getPackageName(){
        return BuildConfig.LIBRARY_PACKAGE_NAME;
    }

    public static int getMinsdk(){
        return BuildConfig.LIBRARY_MIN_SDK;
    }

    public static String getVersion(){
        return BuildConfig.LIBRARY_BUILD_VERSION;
    }

    public static String getBuildDate(){
        return BuildConfig.LIBRARY_BUILD_DATE;
    }

    public static long getBuildTimestamp(){
        return BuildConfig.LIBRARY_BUILD_TIME;
    }

}
