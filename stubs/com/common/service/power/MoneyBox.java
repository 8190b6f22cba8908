/*
 * Stand-in for the device service's cash drawer class (package com.common.service), used where the
 * real drawer and its service are not available: the MoneyBox wrapper loads it by reflection when
 * the power manager does not open. It is also the drawer behind the power manager's pins 9
 * (drawer solenoid, out) and 8 (drawer sensor, in). Rule: a rising edge on the solenoid springs the
 * drawer open; it stays open until pushShut() (the cashier closing it). State 1 = open, 0 = shut.
 */
package com.common.service.power;

import android.content.Context;

public class MoneyBox {
    private static int solenoid;
    private static int state;

    public MoneyBox(Context context) {
    }

    /** Drives the solenoid line; a rise from 0 to 1 opens the drawer. */
    static synchronized void solenoid(int level) {
        if (level != 0 && solenoid == 0)
            state = 1;
        solenoid = level != 0 ? 1 : 0;
    }

    public static synchronized int getSolenoid() {
        return solenoid;
    }

    /** The drawer sensor: 1 open, 0 shut. */
    public static synchronized int sensor() {
        return state;
    }

    /** The cashier pushes the drawer shut. */
    public static synchronized void pushShut() {
        state = 0;
    }

    public int open() {
        solenoid(1);
        return 0;
    }

    public int close() {
        solenoid(0);
        return 0;
    }

    /** Pulses the solenoid for timeout_ms. */
    public int open(int timeout_ms) throws InterruptedException {
        solenoid(1);
        try {
            Thread.sleep(timeout_ms);
        } finally {
            solenoid(0);
        }
        return 0;
    }

    /** Reads the sensor; the timeout is not needed, the sensor answers at once. */
    public int getState(int timeout_ms) {
        return sensor();
    }
}
