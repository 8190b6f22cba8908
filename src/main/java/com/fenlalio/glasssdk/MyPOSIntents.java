/*
 * Builds Android Intents that start a payment, a void or a refund, with request_code 101, 102 and
 * 103 respectively, and extras copied from the given request object. The three static methods keep
 * no state: each reads only its argument and the skipConfirmationScreen flag, which every Intent
 * carries. Payment and refund share the START_TRANSACTION action, so only request_code tells them
 * apart.
 */
package com.fenlalio.glasssdk;

import android.content.Intent;

public class MyPOSIntents {

    /**
     * getCurrency() must not return null, since toString() is called on it to fill the currency
     * extra.
     */
    public static Intent getPaymentIntent(MyPOSPayment payment, boolean skipConfirmationScreen) {
        Intent transactionIntent = new Intent("com.fenlalio.transaction.START_TRANSACTION");
        transactionIntent.putExtra("request_code", 101);

        transactionIntent.putExtra("amount", payment.getProductAmount());

        transactionIntent.putExtra("tip_amount", payment.getTipAmount());

        transactionIntent.putExtra("skip_confirmation_screen", skipConfirmationScreen);

        transactionIntent.putExtra("tips_enabled", payment.isTippingModeEnabled());

        transactionIntent.putExtra("currency", payment.getCurrency().toString());

        transactionIntent.putExtra("foreign_transaction_id", payment.getForeignTransactionId());

        transactionIntent.putExtra("operator_code", payment.getOperatorCode());

        transactionIntent.putExtra("reference_number", payment.getReferenceNumber());

        transactionIntent.putExtra("reference_number_type", payment.getReferenceType());

        transactionIntent.putExtra("enable_mastercard_sonic", payment.mastercardSonicBranding());

        transactionIntent.putExtra("enable_visa_sensory", payment.visaSensoryBranding());

        return transactionIntent;
    }

    /**
     * Sends only amount, currency and foreign transaction ID, with no tip, operator or reference
     * extras; the currency must likewise be non-null.
     */
    public static Intent getRefundIntent(MyPOSRefund refund, boolean skipConfirmationScreen) {
        Intent transactionIntent = new Intent("com.fenlalio.transaction.START_TRANSACTION");
        transactionIntent.putExtra("request_code", 103);

        transactionIntent.putExtra("amount", refund.getRefundAmount());

        transactionIntent.putExtra("skip_confirmation_screen", skipConfirmationScreen);

        transactionIntent.putExtra("currency", refund.getCurrency().toString());

        transactionIntent.putExtra("foreign_transaction_id", refund.getForeignTransactionId());

        return transactionIntent;
    }

    public static Intent getVoidIntent(MyPOSVoid myPOSVoid, boolean skipConfirmationScreen) {
        Intent transactionIntent;
        // VOID gets no identifying extras, while VOID_EX carries the STAN, authorization code and
        // date-time read from the void object.
        if(myPOSVoid.getVoidLastTransactionFlag())
            transactionIntent = new Intent("com.fenlalio.transaction.VOID");
        else {
            transactionIntent = new Intent("com.fenlalio.transaction.VOID_EX");
            transactionIntent.putExtra("STAN", myPOSVoid.getSTAN());
            transactionIntent.putExtra("authorization_code", myPOSVoid.getAuthCode());
            transactionIntent.putExtra("date_time", myPOSVoid.getDateTime());
        }
        // Set after the branch so both void actions get the same request code and skip flag.
        transactionIntent.putExtra("request_code", 102);
        transactionIntent.putExtra("skip_confirmation_screen", skipConfirmationScreen);
        return transactionIntent;
    }
}
