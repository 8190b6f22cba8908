/*
 * Holds a version label and build date text.
 */
package com.mirivo.datecspaysdk.app;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Build {
    /**
     * Build Version
     */
    public static String version = "1.4 release";
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Formatted once at class load from a fixed millisecond timestamp in the default time zone,
     * prefixed by two spaces.
     */
    public static String buildDate = "  " + sdf.format(new Date(1611221582279L));

}
