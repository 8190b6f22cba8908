/*
 * Stand-in for the device service's system information class, used where the real device and its
 * service are not available: com.common.apiutil.util.SystemUtil.init loads it by reflection from
 * the "com.common.service" package. It answers from a device profile picked by the model name
 * (setModel, or -Dstub.device.model at start; default M10): device type = the model's place in
 * MODELS (-1 unknown), and the printer, IC card reader, NFC chip and feature list the model has.
 * Files are real files; CPU, memory and temperature are read from the machine it runs on.
 */
package com.telpo.tps550.api.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SystemUtil {
    private static final String[] MODELS = {"TPS900", "M10"};
    /** Printer type per model: 1 common serial printer, 9 80 mm USB printer. */
    private static final int[] PRINTERS = {1, 9};
    private static final int PRINTER_SY581 = 8;
    private static final int PRINTER_80MM_USB = 9;
    /** IC card reader type per model: 1 AU9540 (GCS), 0 VPOS3583. */
    private static final int[] ICC_READERS = {1, 0};
    private static final boolean[] PN512 = {true, false};
    private static final String[][] SUPPORT = {
            {"printer", "iccard", "psam", "nfc"},
            {"printer", "moneybox", "iccard", "nfc", "usb"}};
    private static volatile String model = System.getProperty("stub.device.model", "M10");

    public SystemUtil() {
    }

    public static void setModel(String name) {
        model = name;
    }

    public int getDeviceType() {
        return Arrays.asList(MODELS).indexOf(model);
    }

    public int getPrinterType() {
        int type = getDeviceType();
        return type < 0 ? -1 : PRINTERS[type];
    }

    /** The paper width in mm of the fitted printer: 80 or 58. */
    public int getPrinter5880() {
        return getPrinterType() == PRINTER_80MM_USB ? 80 : 58;
    }

    public int checkPrinter581() {
        return getPrinterType() == PRINTER_SY581 ? 1 : 0;
    }

    public int checkPrinter581(Context context) {
        return checkPrinter581();
    }

    public boolean checkIs80mmCommonPrinter(Context context) {
        return getPrinterType() == PRINTER_80MM_USB;
    }

    public int getICCReaderType() {
        int type = getDeviceType();
        return type < 0 ? -1 : ICC_READERS[type];
    }

    public boolean isPN512NFC() {
        int type = getDeviceType();
        return type >= 0 && PN512[type];
    }

    public String[] getDeviceSupport() {
        int type = getDeviceType();
        return type < 0 ? new String[0] : SUPPORT[type].clone();
    }

    public String getJarVersion() {
        return "1.0-stand-in";
    }

    public void writeTxtToFile(String content, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** The file's text, or null when it cannot be read. */
    public String getFileContent(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The system load of the last minute per processor, in percent (-1 where unknown). */
    public int getCpuRate() {
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        int cpus = Runtime.getRuntime().availableProcessors();
        return load < 0 ? -1 : (int) Math.min(100, load * 100 / cpus);
    }

    /** The used share of this process's maximum memory, in percent. */
    public int getMemRate() {
        Runtime runtime = Runtime.getRuntime();
        return (int) ((runtime.totalMemory() - runtime.freeMemory()) * 100 / runtime.maxMemory());
    }

    /** The first thermal zone's temperature in degrees Celsius (-1 where there is none). */
    public int getCpuTem() {
        String milli = getFileContent("/sys/class/thermal/thermal_zone0/temp");
        return milli == null ? -1 : Integer.parseInt(milli.trim()) / 1000;
    }
}
