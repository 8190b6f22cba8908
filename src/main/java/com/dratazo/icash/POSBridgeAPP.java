package com.dratazo.icash;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public class POSBridgeAPP {

    private static final int TRANSACTION_REQUEST_CODE = 1871;


    private Activity mainActivity;
    private static String jsonResult = "";

    public POSBridgeAPP(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean getStatus(String bank, String orderReference) {
        Log.i("Zorko", "getStatus: bank="+bank+", orderReference="+orderReference);
        jsonResult = "";
        // Create an intent to launch the POSBridgeAPP
        Intent intent = new Intent("android.intent.action.RUN");
        // Create the JSON object to pass as extra data
        JSONObject dataObject = new JSONObject();
        JSONObject billObject = new JSONObject();
        try {
            // Add the order reference to the JSON object
            dataObject.put("reference_id", orderReference);
            billObject.put("operation", "check_status");
            billObject.put("bank", bank);
            billObject.put("payload", dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            // Handle JSON exception
            return false;
        }
        // Add the JSON object as a string extra in the intent
        intent.putExtra("TRANSACTION_DATA", billObject.toString());
        Log.i("Zorko", "POSBridgeAPP: getStatus - "+billObject.toString());
        // Start the activity for result
        mainActivity.startActivityForResult(intent, TRANSACTION_REQUEST_CODE);
        return true;
    }

    public boolean purchase(double amount, double tip, String currency, String bank, String orderReference) {
        Log.i("Zorko", "purchase: amount="+amount+", bank="+bank+", orderReference="+orderReference);
        jsonResult = "";
        // Create an intent to launch the POSBridgeAPP
        Intent intent = new Intent("android.intent.action.RUN");
        // Create the JSON object to pass as extra data
        JSONObject dataObject = new JSONObject();
        JSONObject billObject = new JSONObject();
        try {
            // Add the payment details to the JSON object
            dataObject.put("currency", currency);
            dataObject.put("amount", amount);
            dataObject.put("tip", tip);
            dataObject.put("reference_id", orderReference);
            billObject.put("operation", "payment_request");
            billObject.put("bank", bank);
            billObject.put("payload", dataObject);
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
            // Handle JSON exception
            return false;
        }
        // Add the JSON object as a string extra in the intent
        intent.putExtra("TRANSACTION_DATA", billObject.toString());
        Log.i("Zorko", "POSBridgeAPP: purchase - "+billObject.toString());
        // Start the activity for result
        mainActivity.startActivityForResult(intent, TRANSACTION_REQUEST_CODE);
        return true;
    }

    public String getResult() {
        String s = jsonResult;
        jsonResult = "";
        return s;
    }

    private void logError(String message) {
        Log.d("Zorko", "POSBridgeAPP ERROR: "+message);
    }

    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Handle the result from the transaction
        if (requestCode == TRANSACTION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("TRANSACTION_RESULT")) {
                // Get the JSON string from the intent extra
                jsonResult = data.getStringExtra("TRANSACTION_RESULT");
                Log.i("Zorko", "POSBridgeAPP: result="+jsonResult);
            } else {
                // Handle null or missing data in the intent
                jsonResult = "Activity result data is null";
                Log.i("Zorko", "POSBridgeAPP: result="+jsonResult);
            }
        } else {
            // Any other request or result code is reported as a failure
            jsonResult = "Activity result failed with resultCode: " + resultCode;
            Log.i("Zorko", "POSBridgeAPP: result="+jsonResult);
        }
    }

}
