/*
 * Stand-in for the device service's power manager class (package com.common.service), the
 * controller of peripheral pins, used where the real controller and its service are not
 * available: the PowerManager wrapper loads it by reflection. Pins 0..10 (0-5 USB1-6, 6-7 MPOS1-2,
 * 8 drawer sensor (input, read from MoneyBox), 9 drawer solenoid (to MoneyBox), 10 LAN). Rules:
 * nothing answers until open() (open fails with -1 when setFitted(false) took the controller
 * away, and getVersion gives "" when setVersion("") took the firmware version away); a bad pin,
 * writing pin 8 or levels of another length than the pins give -1.
 * serialCommand answers with the command byte followed by the data; moduleUpdate succeeds for a
 * readable non-empty image file.
 */
package com.common.service.power;

import android.content.Context;

import com.common.callback.IUpdateCallBack;

import java.io.File;

public class PowerManager {
    static final int PINS = 11;
    static final int DRAWER_IN = 8;
    static final int DRAWER_OUT = 9;
    private static final int[] levels = new int[PINS];
    private static boolean fitted = true;
    private static String version = "MCU 1.0";
    private boolean opened;

    public PowerManager(Context context) {
    }

    /** Fits or removes the controller (removed: open fails, as on a device without one). */
    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
    }

    /** The firmware version the controller reports once open ("" for none). */
    public static synchronized void setVersion(String firmware) {
        version = firmware;
    }

    /** The level last set on a pin. */
    public static synchronized int level(int pin) {
        if (pin == DRAWER_IN)
            return MoneyBox.sensor();
        return pin == DRAWER_OUT ? MoneyBox.getSolenoid() : levels[pin];
    }

    public int open() {
        opened = fitted;
        return opened ? 0 : -1;
    }

    public void close() {
        opened = false;
    }

    public String getVersion() {
        return opened ? version : "";
    }

    public int getPinLevel(int pin) {
        if (!opened || pin < 0 || pin >= PINS)
            return -1;
        return level(pin);
    }

    public int setPinLevel(int[] pins, int[] pinLevels) {
        if (!opened || pins.length != pinLevels.length)
            return -1;
        for (int pin : pins) {
            if (pin < 0 || pin >= PINS || pin == DRAWER_IN)
                return -1;
        }
        synchronized (PowerManager.class) {
            for (int i = 0; i < pins.length; i++) {
                if (pins[i] == DRAWER_OUT)
                    MoneyBox.solenoid(pinLevels[i]);
                else
                    levels[pins[i]] = pinLevels[i] != 0 ? 1 : 0;
            }
        }
        return 0;
    }

    public byte[] serialCommand(int command, byte[] data) {
        if (!opened)
            return null;
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) command;
        System.arraycopy(data, 0, answer, 1, data.length);
        return answer;
    }

    public void moduleUpdate(String path, IUpdateCallBack callBack) {
        File image = new File(path);
        callBack.updateComplete(opened && image.canRead() && image.length() > 0);
    }
}
