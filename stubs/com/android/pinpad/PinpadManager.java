// Stand-in for the device's pinpad manager (com.android.pinpad), used where the real pinpad
// hardware is not available: it powers and connects a simulated pinpad (SimulatedPinpad) that
// speaks the protocol of com.mirivo.datecspaysdk.Pinpad.
package com.android.pinpad;

import android.content.Context;
import android.util.Log;

/**
 * One pinpad per process. The device takes one connection at a time: openPinpad returns null
 * before turnOn and while an earlier socket is still open.
 */
public class PinpadManager {

    private static final String TAG = "PinpadManager";

    private static PinpadManager sInstance;

    /**
     * The simulated device; its journal, counters and clock live as long as this manager.
     */
    private final SimulatedPinpad mDevice = new SimulatedPinpad();
    private boolean mPoweredOn;
    private PinpadSocket mOpenSocket;

    private PinpadManager() {
    }

    public static synchronized PinpadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PinpadManager();
        }
        return sInstance;
    }

    public synchronized void turnOn() {
        mPoweredOn = true;
    }

    /**
     * A new connection to the pinpad, or null when the pinpad is off or already connected.
     */
    public synchronized PinpadSocket openPinpad() {
        if (!mPoweredOn) {
            Log.w(TAG, "Pinpad is off");
            return null;
        }
        if (mOpenSocket != null) {
            Log.w(TAG, "Pinpad is busy");
            return null;
        }
        try {
            mOpenSocket = new PinpadSocket(this, mDevice);
        } catch (java.io.IOException e) {
            Log.e(TAG, "Cannot connect to the pinpad", e);
            return null;
        }
        return mOpenSocket;
    }

    synchronized void release(PinpadSocket socket) {
        if (mOpenSocket == socket) {
            mOpenSocket = null;
        }
    }
}
