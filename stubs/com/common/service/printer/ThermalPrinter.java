/*
 * Stand-in for the device service's thermal printer class (package com.common.service), used where
 * the real printer and its service are not available: ThermalPrinter2 loads it by reflection.
 * Each command returns a status code: 0 ready, 1 out of paper. The printer is one device, so its
 * state is static: PAPER is what has come out of it, and setPaperOut takes the paper away (also at
 * start with -Dstub.printer.paperOut=true).
 */
package com.common.service.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class ThermalPrinter {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_PAPER = 1;
    private static final int DEFAULT_GRAY = 1;

    /** Lines of what has been printed: "logo WxH gray G" per bitmap, "cut" per paper cut. */
    public static final List<String> PAPER = new ArrayList<>();
    private static final List<String> buffer = new ArrayList<>();
    private static boolean paperOut = Boolean.getBoolean("stub.printer.paperOut");
    private static int gray = DEFAULT_GRAY;

    public ThermalPrinter(Context context) {
    }

    public static void setPaperOut(boolean out) {
        paperOut = out;
    }

    public static int getGray() {
        return gray;
    }

    public int reset() {
        buffer.clear();
        gray = DEFAULT_GRAY;
        return STATUS_OK;
    }

    public int checkStatus() {
        return paperOut ? STATUS_NO_PAPER : STATUS_OK;
    }

    public int setGray(int level) {
        gray = level;
        return STATUS_OK;
    }

    /** Buffers the bitmap, or prints it at once when isBuffer is false. */
    public int printLogo(Bitmap bitmap, boolean isBuffer) {
        buffer.add("logo " + bitmap.getWidth() + "x" + bitmap.getHeight() + " gray " + gray);
        return isBuffer ? STATUS_OK : printString();
    }

    /** Prints the buffer; without paper nothing is printed and the buffer is kept. */
    public int printString() {
        if (paperOut)
            return STATUS_NO_PAPER;
        PAPER.addAll(buffer);
        buffer.clear();
        return STATUS_OK;
    }

    public int paperCut() {
        if (paperOut)
            return STATUS_NO_PAPER;
        PAPER.add("cut");
        return STATUS_OK;
    }
}
