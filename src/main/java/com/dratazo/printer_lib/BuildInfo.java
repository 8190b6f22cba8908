/*
 * Holds the library version string as a compile-time constant.
 */
package com.dratazo.printer_lib;

public class BuildInfo {
    public static final String VERSION = "0.0.0.1";
}
