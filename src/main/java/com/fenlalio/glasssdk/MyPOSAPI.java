package com.fenlalio.glasssdk;

import android.app.Activity;

/**
 * Starts myPOS transactions in the payment app; the answer comes back to the activity's
 * onActivityResult with the given request code.
 */
public class MyPOSAPI {

    public static void openPaymentActivity(Activity activity, MyPOSPayment payment, int requestCode) {
        activity.startActivityForResult(MyPOSIntents.getPaymentIntent(payment, false), requestCode);
    }
}
