// Stand-in for the device's fiscal module manager (com.android.fiscal), used where the real fiscal
// module is not available: it powers a simulated fiscal printer (SimulatedFiscalPrinter) and hands
// out one connection to it at a time.
package com.android.fiscal;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * The module starts off. While a socket is open the module is busy and openDevice returns null;
 * closing the socket frees it at once.
 */
public class FiscalManager {

    private static final String TAG = "FiscalManager";
    private static FiscalManager instance;

    private final SimulatedFiscalPrinter printer = new SimulatedFiscalPrinter();
    private boolean on = false;
    private FiscalSocket openSocket;

    private FiscalManager() {
    }

    public static synchronized FiscalManager getInstance(Context context) {
        if (instance == null) {
            instance = new FiscalManager();
        }
        return instance;
    }

    /**
     * 0 = off, 1 = on and free, 2 = on and busy (a socket is open).
     */
    public synchronized int getStatus() {
        if (!on) {
            return 0;
        }
        return openSocket == null ? 1 : 2;
    }

    public synchronized void turnOn() {
        Log.i(TAG, "fiscal module on");
        on = true;
    }

    /**
     * A new connection to the printer, or null while an earlier socket is still open. A module
     * that is off cannot be opened.
     */
    public synchronized FiscalSocket openDevice() throws IOException {
        if (!on) {
            throw new IOException("Fiscal module is off");
        }
        if (openSocket != null) {
            Log.i(TAG, "openDevice: busy");
            return null;
        }
        openSocket = printer.connect(this::release);
        return openSocket;
    }

    private synchronized void release() {
        openSocket = null;
    }
}
