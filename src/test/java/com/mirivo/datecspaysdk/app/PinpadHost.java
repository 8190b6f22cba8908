package com.mirivo.datecspaysdk.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the Android host's part for tests of the screens and InternaPG: runs the MirivoPayService
 * that the code under test started, on the test thread, then lets the main looper show what the
 * results posted.
 */
public class PinpadHost {

    public static void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(MirivoPayService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
