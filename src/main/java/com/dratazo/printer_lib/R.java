package com.dratazo.printer_lib;

public final class R {
    public static final class string {
        public static final int close = 2131755197;
        public static final int printer_messages = 2131755442;
        public static final int printer_request_error = 2131755443;

        private string() {}
    }

    private R() {}
}
