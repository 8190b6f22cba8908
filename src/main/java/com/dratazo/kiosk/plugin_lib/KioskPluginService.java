package com.dratazo.kiosk.plugin_lib;

/**
 * The kiosk plug-in's shared pieces.
 */
public class KioskPluginService {

    /**
     * The plug-in's log, written to the Android log under the caller's tag.
     */
    public static class Log {

        public static void d(String tag, String msg) {
            android.util.Log.d(tag, msg);
        }

        public static void w(String tag, String msg) {
            android.util.Log.w(tag, msg);
        }

        public static void e(String tag, String msg) {
            android.util.Log.e(tag, msg);
        }
    }
}
