package com.dratazo.icash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.common.apiutil.util.SystemUtil;

/**
 * The kiosk's start. It owns the payment integrations that hand a payment to another app, and
 * routes what comes back from those apps to them.
 */
public class ICashActivity extends AppCompatActivity {

    private static final String TAG = "ICashActivity";
    private static final String CALLBACK_SCHEME = "icashcallbackscheme";

    /**
     * The last scanned code, kept until the app reads it once with getBarcode.
     */
    private static String barcode = "";

    POSBridgeAPP posBridgeApp;
    TapOnPhone tapOnPhone;
    BoricaSoftPos boricaSoftPos;
    MyPosGlass myPosGlass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device SDK looks up the device service once, before any of its calls.
        SystemUtil.init(getApplicationContext(), "com.common.service");

        posBridgeApp = new POSBridgeAPP(this);
        tapOnPhone = new TapOnPhone(this);
        boricaSoftPos = new BoricaSoftPos(this);
        myPosGlass = new MyPosGlass(this);

        handleCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCallback(intent);
    }

    /**
     * The payment app answers TapOnPhone by opening icashcallbackscheme://result?... .
     */
    private void handleCallback(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && CALLBACK_SCHEME.equals(uri.getScheme())) {
            Log.i(TAG, "callback: " + uri);
            tapOnPhone.onActivityResult(uri);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BoricaSoftPos and MyPosGlass keep only the answers to their own request codes.
        // POSBridgeAPP reports any other request code as a failure, which its next request clears.
        posBridgeApp.onActivityResult(requestCode, resultCode, data);
        boricaSoftPos.onActivityResult(requestCode, resultCode, data);
        myPosGlass.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by ScannerActivity with the first code it decodes.
     */
    public static void handleBarcode(String code) {
        Log.i(TAG, "handleBarcode: " + code);
        barcode = code;
    }

    /**
     * Read-once: returns the last scanned code and clears it, "" when there is none.
     */
    public static String getBarcode() {
        String code = barcode;
        barcode = "";
        return code;
    }
}
