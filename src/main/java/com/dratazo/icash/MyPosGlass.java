/*
 * Runs a card payment through a payment SDK's activity and collects the outcome as JSON that a
 * caller later polls. purchase clears the shared result, builds the payment and launches the SDK
 * screen. onActivityResult copies the returned extras into the result and sets "ready" last.
 * getResult hands back the JSON text and empties it. The result object is static, so all instances
 * share it, and each constructor call replaces it with a new empty one.
 */
package com.dratazo.icash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenlalio.glasssdk.Currency;
import com.fenlalio.glasssdk.MyPOSAPI;
import com.fenlalio.glasssdk.MyPOSPayment;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPosGlass {

    /**
     * Tags the launch so that onActivityResult handles only the reply to this purchase and ignores
     * every other result.
     */
    private static final int REQUEST_CODE_PAYMENT = 2214;

    /**
     * Compared with the "status" extra of the reply; only this value counts as approved.
     */
    private static final int RESULT_OK = 0;

    private static final int ERROR = 3;

    private Activity mainActivity;
    private static JSONObject result;

    public MyPosGlass(Activity mainActivity) {
        this.mainActivity = mainActivity;
        this.result = new JSONObject();
    }

    public boolean purchase(double amount, String currencyString) {
        Log.i("Zorko", "purchase: amount="+amount + " " + currencyString);
        if(result == null) {
            return false;
        }
        // Empties the shared JSON in place by removing the first key from a fresh iterator on each
        // pass. This stops a stale "ready" or resultCode from an earlier payment being read for
        // this one.
        while(result.length()>0) {
            result.remove(result.keys().next());
        }
        // Any string not matched below, such as "JPY", falls back to GBP. A null currencyString
        // throws NullPointerException at the first equals, which is outside the try, instead of
        // returning false.
        Currency currency = Currency.GBP;
        if(currencyString.equals("GBP")) {
            currency = Currency.GBP;
        } else if(currencyString.equals("EUR")) {
            currency = Currency.EUR;
        } else if(currencyString.equals("BGN")) {
            currency = Currency.BGN;
        } else if(currencyString.equals("CHF")) {
            currency = Currency.CHF;
        } else if(currencyString.equals("USD")) {
            currency = Currency.USD;
        } else if(currencyString.equals("RON")) {
            currency = Currency.RON;
        } else if(currencyString.equals("HRK")) {
            currency = Currency.HRK;
        } else if(currencyString.equals("CZK")) {
            currency = Currency.CZK;
        } else if(currencyString.equals("DKK")) {
            currency = Currency.DKK;
        } else if(currencyString.equals("HUF")) {
            currency = Currency.HUF;
        } else if(currencyString.equals("ISK")) {
            currency = Currency.ISK;
        } else if(currencyString.equals("NOK")) {
            currency = Currency.NOK;
        } else if(currencyString.equals("SEK")) {
            currency = Currency.SEK;
        } else if(currencyString.equals("PLN")) {
            currency = Currency.PLN;
        }
        try {
            // Each call uses a new random UUID as the foreign transaction id. Any exception while
            // building or launching is logged and turned into false, which leaves the result
            // empty.
            MyPOSPayment payment =
                    MyPOSPayment.builder()
                            .productAmount(amount)
                            .currency(currency)
                            .foreignTransactionId(UUID.randomUUID().toString())
                            .reference("asd123asd", 1)
                            .mastercardSonicBranding(true)
                            .visaSensoryBranding(true)
                            .build();
            MyPOSAPI.openPaymentActivity(mainActivity, payment, REQUEST_CODE_PAYMENT);
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
            return false;
        }
        return true;
    }

    public String getResult() {
        Log.i("Zorko", "getResult: result="+result.toString());
        // The text is taken before clearing, so the caller receives the data once and a second
        // call returns "{}".
        String ret = result.toString();
        if(result != null) {
            while(result.length()>0) {
                result.remove(result.keys().next());
            }
        }
        return ret;
    }

    private void logError(String message) {
        Log.d("Zorko", message);
    }

    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_PAYMENT) {
            Log.d("Zorko", "MyPosGlass onActivityResult requestCode="+requestCode);
            Log.d("Zorko", "MyPosGlass onActivityResult resultCode="+resultCode);
            try {
                // "ready" is removed first so that a poller never sees it while the fields below
                // are still being written. It is put back only at the end.
                result.remove("ready");
                // A null Intent is recorded as declined but returns before "ready" is set, so in
                // this case "ready" stays absent.
                if (data == null) {
                    result.put("resultCode", "declined");
                    return;
                }
                // Extras missing from the bundle come back as null strings, false or 0. Putting a
                // null value removes the key, so a missing string simply leaves no field.
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    result.put("reference_number", bundle.getString("reference_number"));
                    result.put("cardholder_name", bundle.getString("cardholder_name"));
                    result.put("date_time", bundle.getString("date_time"));
                    result.put("status_text", bundle.getString("status_text"));
                    result.put("card_brand", bundle.getString("card_brand"));
                    result.put("card_entry_mode", bundle.getString("card_entry_mode"));
                    result.put("response_code", bundle.getString("response_code"));
                    result.put("authorization_code", bundle.getString("authorization_code"));
                    result.put("signature_required", bundle.getBoolean("signature_required"));
                    result.put("TSI", bundle.getString("TSI"));
                    result.put("TVR", bundle.getString("TVR"));
                    result.put("AID", bundle.getString("AID"));
                    result.put("STAN", bundle.getInt("STAN"));
                    result.put("CVM", bundle.getString("CVM"));
                    result.put("application_name", bundle.getString("application_name"));
                    result.put("transaction_approved", bundle.getBoolean("transaction_approved"));
                    result.put("TID", bundle.getString("TID"));
                    result.put("update_pending", bundle.getBoolean("update_pending"));
                    result.put("resp_code", bundle.getString("resp_code"));
                    result.put("expire_date", bundle.getString("expire_date"));
                    // Merchant fields sit in a nested bundle and are copied flat into the same
                    // JSON, but only when that bundle is present.
                    Bundle mdBundle = bundle.getBundle("merchant_data");
                    if(mdBundle != null) {
                        result.put("billing_descriptor", mdBundle.getString("billing_descriptor"));
                        result.put("address_line1", mdBundle.getString("address_line1"));
                        result.put("address_line2", mdBundle.getString("address_line2"));
                        result.put("MID", mdBundle.getString("MID"));
                        result.put("custom_receipt_row1", mdBundle.getString("custom_receipt_row1"));
                        result.put("custom_receipt_row2", mdBundle.getString("custom_receipt_row2"));
                    }
                }
                // Status decides resultCode. A status of 0 gives "approved". Anything else,
                // including the default 3 when the extra is absent, gives "declined" plus
                // errorCode; for example, status 5 yields errorCode 5.
                int status = data.getIntExtra("status", ERROR);
                if (status == RESULT_OK) {
                    result.put("resultCode", "approved");
                } else {
                    result.put("resultCode", "declined");
                    result.put("errorCode", status);
                }
                // A JSONException anywhere above skips this line, leaving the fields written so
                // far and no "ready".
                result.put("ready", true);
            } catch (JSONException e) {}
        }
    }
}
