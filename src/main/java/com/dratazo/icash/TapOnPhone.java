package com.dratazo.icash;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TapOnPhone {

    private Activity mainActivity;
    private static JSONObject result;

    public TapOnPhone(Activity mainActivity) {
        this.mainActivity = mainActivity;
        this.result = new JSONObject();
    }

    public boolean getStatus(String clientTransactionId, String sourceTerminalId) {
        Log.i("Zorko", "getStatus: clientTransactionId="+clientTransactionId + ", sourceTerminalId="+sourceTerminalId);
        if(result == null) {
            return false;
        }
        // Emptied in place, one first key at a time, so a stale "ready" from the previous request
        // can't be read for this one.
        while(result.length()>0) {
            result.remove(result.keys().next());
        }
        try {
            // The ids are URI-encoded so that characters such as & or spaces can't break the
            // query. The reply arrives later through the callback URI, not as a return value.
            String uri = "vivapayclient://pay/v1?" +
                    "merchantKey=MY_MERCHANT_KEY" +
                    "&appId=com.dratazo.icash" +
                    "&action=transactionDetails" +
                    "&clientTransactionId=" + Uri.encode(clientTransactionId) +
                    "&sourceTerminalId=" + Uri.encode(sourceTerminalId) +
                    "&callback=icashcallbackscheme://result";
            Intent paymentActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            // NEW_TASK opens the payment app in its own task, and EXCLUDE_FROM_RECENTS keeps that
            // task out of the recents list.
            paymentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            paymentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mainActivity.startActivity(paymentActivityIntent);
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
            return false;
        }
        return true;
    }

    public boolean purchase(double amount, double tip, String currencyString, String clientTransactionId, String clientId, String clientSecret) {
        if(result == null) {
            return false;
        }
        while(result.length()>0) {
            result.remove(result.keys().next());
        }
        // Amounts are sent as whole minor units, and the rounding absorbs floating-point error.
        // For example, 12.5 becomes 1250 and 7.99 becomes 799.
        String amountTmp = String.valueOf((int)Math.round(amount*100));
        String tipTmp = String.valueOf((int)Math.round(tip*100));
        // The default, used for any string not matched below, equals the EUR value. A null
        // currencyString throws at the first equals, outside the try.
        String currencyCode = "978";
        if(currencyString.equals("GBP")) {
            currencyCode = "826";
        } else if(currencyString.equals("EUR")) {
            currencyCode = "978";
        } else if(currencyString.equals("BGN")) {
            currencyCode = "975";
        } else if(currencyString.equals("CHF")) {
            currencyCode = "756";
        } else if(currencyString.equals("USD")) {
            currencyCode = "840";
        } else if(currencyString.equals("RON")) {
            currencyCode = "946";
        } else if(currencyString.equals("HRK")) {
            currencyCode = "191";
        } else if(currencyString.equals("CZK")) {
            currencyCode = "203";
        } else if(currencyString.equals("DKK")) {
            currencyCode = "208";
        } else if(currencyString.equals("HUF")) {
            currencyCode = "348";
        } else if(currencyString.equals("ISK")) {
            currencyCode = "352";
        } else if(currencyString.equals("NOK")) {
            currencyCode = "578";
        } else if(currencyString.equals("SEK")) {
            currencyCode = "752";
        } else if(currencyString.equals("PLN")) {
            currencyCode = "985";
        }
        try {
            // The amount strings are plain digits, so they need no encoding. The tip goes in
            // ISV_amount, and the same clientTransactionId is sent under both transaction-id
            // parameters.
            String uri = "vivapayclient://pay/v1?" +
                    "appId=com.dratazo.icash" +
                    "&action=sale" +
                    "&clientTransactionId=" + Uri.encode(clientTransactionId) +
                    "&amount=" + amountTmp +
                    "&ISV_amount=" + tipTmp +
                    "&ISV_currencyCode=" + currencyCode +
                    "&ISV_clientId=" + Uri.encode(clientId) +
                    "&ISV_clientSecret=" + Uri.encode(clientSecret) +
                    "&ISV_clientTransactionId=" + Uri.encode(clientTransactionId) +
                    "&show_receipt=false" +
                    "&show_transaction_result=false" +
                    "&show_rating=false" +
                    "&callback=icashcallbackscheme://result";
            Intent paymentActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            paymentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            paymentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            mainActivity.startActivity(paymentActivityIntent);
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
            return false;
        }
        return true;
    }

    public String getResult() {
        Log.i("Zorko", "getResult: result="+result.toString());
        // Taken before clearing, so each result is read once and later calls return "{}".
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

    protected void onActivityResult(Uri returnUri) {
        String scheme = returnUri.getScheme();
        // getScheme returns null for a URI with no scheme, and equals then throws.
        if(scheme.equals("icashcallbackscheme")) {
            try {
                // "ready" is dropped first and restored after the copy, so a poller never sees it
                // while parameters are still being added.
                result.remove("ready");
                Set<String> parameterNames = returnUri.getQueryParameterNames();
                // Every parameter is stored as a string; for example, ?status=ok&amount=1250 gives
                // {"status":"ok","amount":"1250"}. A repeated name keeps only its first value,
                // because getQueryParameter returns the first.
                for (String name : parameterNames) {
                    if (name != null) {
                        String value = returnUri.getQueryParameter(name);
                        if (value != null) {
                            result.put(name, value);
                        }
                    }
                }
                result.put("ready", true);
            } catch (JSONException e) {}
        }
    }

}
