/*
 * Stand-in for the device service's power control class (package com.common.service), used where
 * the real peripheral power switches and their service are not available: the PowerControl
 * wrapper loads it by reflection. It switches nfc, iccard, psamcard, ethernet, beep, usb0..usb5,
 * mpos0..mpos1 and lan (port 0 only); usbPower(status) switches all USB ports. Rules: status 0
 * (off) or 1 (on) and a port in range, else IllegalArgumentException; success returns 0.
 * Peripherals it lacks (finger print, iris, ...) have no method. getPower reads a switch back
 * (-1: never switched).
 */
package com.common.service.power;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PowerControl {
    private static final int USB_PORTS = 6;
    private static final int MPOS_PORTS = 2;
    private static final int LAN_PORTS = 1;
    private static final Map<String, Integer> power = new HashMap<>();

    public PowerControl(Context context) {
    }

    public static synchronized int getPower(String peripheral) {
        Integer status = power.get(peripheral);
        return status == null ? -1 : status;
    }

    private static synchronized int set(String peripheral, int ports, int port, int status) {
        if (status != 0 && status != 1)
            throw new IllegalArgumentException("status must be 0 or 1: " + status);
        if (port < 0 || port >= ports)
            throw new IllegalArgumentException(peripheral + " has no port " + port);
        power.put(ports > 1 ? peripheral + port : peripheral, status);
        return 0;
    }

    public int nfcPower(int status) {
        return set("nfc", 1, 0, status);
    }

    public int iccardPower(int status) {
        return set("iccard", 1, 0, status);
    }

    public int psamcardPower(int status) {
        return set("psamcard", 1, 0, status);
    }

    public int ethernetPower(int status) {
        return set("ethernet", 1, 0, status);
    }

    public int beepPower(int status) {
        return set("beep", 1, 0, status);
    }

    public int usbPower(int status) {
        for (int port = 0; port < USB_PORTS; port++)
            set("usb", USB_PORTS, port, status);
        return 0;
    }

    public int usbPower(int port_num, int enable) {
        return set("usb", USB_PORTS, port_num, enable);
    }

    public int mposPower(int port_num, int enable) {
        return set("mpos", MPOS_PORTS, port_num, enable);
    }

    public int lanPower(int port_num, int enable) {
        return set("lan", LAN_PORTS, port_num, enable);
    }
}
