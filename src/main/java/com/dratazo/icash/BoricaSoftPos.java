/*
 * Starts an external payment app for a sale through an implicit intent, then turns its reply into
 * a JSON string for the caller to fetch. purchase builds a request in which a serialized payload
 * sits beside an empty signature, puts it in an intent extra, and starts the activity for a
 * result. The host activity has to pass its onActivityResult calls to this object; that is how the
 * reply is written to the static jsonResult, which getResult hands out once and then clears. Every
 * failure becomes JSON with status "failed" or "cancelled" instead of an exception, and debugInfo
 * keeps a snapshot of the latest stage.
 */
package com.dratazo.icash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONObject;

public class BoricaSoftPos {

    /**
     * onActivityResult ignores any other request code, so the host can forward every result here
     * without filtering.
     */
    private static final int TRANSACTION_REQUEST_CODE = 1872;

    private Activity mainActivity;
    /**
     * Static, so all instances share it; an empty string means no reply yet or one already taken
     * by getResult.
     */
    private static String jsonResult = "";
    /**
     * Reading it does not clear it; it is overwritten at each stage of purchase and by each reply.
     */
    private static String debugInfo = "";

    public BoricaSoftPos(Activity activity) {
        super();
        this.mainActivity = activity;
    }

    /**
     * Returns true only once the intent is started, and the reply comes later through
     * onActivityResult; false means jsonResult already holds the error. For packageName "a.b", the
     * action is "a.b.SOFTPOS" and the extra key is "a.b.CONFIGURATION".
     */
    public boolean purchase(String packageName, String amount, String tip, String orderRef,boolean showResult) {
        Log.i("Mitaka","BoricaSoftPos purchase: packageName=" + packageName + ", amount=" + amount + ", orderReference=" + orderRef);
        // Cleared first so a reply from an earlier sale cannot be read as this one's while the app
        // is still open.
        jsonResult = "";
        debugInfo = "";

        if (packageName == null || packageName.length() < 1) {
            jsonResult = "{\"status\":\"failed\",\"message\":\"SoftPOS package name is empty\"}";
            debugInfo = jsonResult;
            return false;
        }

        try {
            String action = packageName + ".SOFTPOS";
            String extraName = packageName + ".CONFIGURATION";
            Intent intent = new Intent(action);

            JSONObject data = new JSONObject();
            data.put("amount", amount);
            data.put("tip", tip);
            data.put("order_reference", orderRef);
            // Sent as the text "true" or "false", not as a JSON boolean.
            data.put("show_result", String.valueOf(showResult));
            data.put("extras", new JSONObject());

            JSONObject payload = new JSONObject();
            payload.put("operation", "sale");
            payload.put("data", data);

            JSONObject request = new JSONObject();
            // The payload goes in as its JSON text, so the receiver gets a string field and not a
            // nested object.
            request.put("payload", payload.toString());
            request.put("signature", "");

            String requestConfig = request.toString();
            intent.putExtra(extraName, requestConfig);
            debugInfo = debugJson("prepare", packageName, action, extraName, requestConfig, "");

            // Checking for a handler first gives a specific message instead of relying on
            // startActivityForResult to throw when no app matches the action.
            if (intent.resolveActivity(mainActivity.getPackageManager()) == null) {
                jsonResult = errorJson("SoftPOS app is not installed or cannot handle the payment intent");
                debugInfo = debugJson("resolveActivity failed", packageName, action, extraName, requestConfig,
                        "SoftPOS app is not installed or cannot handle the payment intent");
                return false;
            }

            Log.i("Mitaka","BoricaSoftPos request: " + requestConfig);
            mainActivity.startActivityForResult(intent, TRANSACTION_REQUEST_CODE);
            debugInfo = debugJson("startActivityForResult called", packageName, action, extraName, requestConfig, "");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // getMessage may be null; errorJson then substitutes a generic message.
            jsonResult = errorJson(e.getMessage());
            debugInfo = jsonResult;
            return false;
        }
    }

    public String getResult() {
        String result = jsonResult;
        jsonResult = "";
        return result;
    }

    public String getDebugInfo() {
        return debugInfo;
    }

    /**
     * With no intent, RESULT_OK counts as "failed" and any other code, such as RESULT_CANCELED, as
     * "cancelled".
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != TRANSACTION_REQUEST_CODE) {
            return;
        }

        if (data == null) {
            jsonResult = resultCode == Activity.RESULT_OK
                    ? activityResultJson("failed", "SoftPOS result data is empty", resultCode)
                    : activityResultJson("cancelled", "SoftPOS transaction cancelled", resultCode);
            debugInfo = jsonResult;
            Log.i("Mitaka","BoricaSoftPos result: " + jsonResult);
            return;
        }

        // A string extra shaped like a JSON object is used as the whole result; otherwise every
        // extra is copied in as a string field.
        String intentJson = firstJsonExtra(data);
        if (intentJson != null && intentJson.length() > 0) {
            jsonResult = intentJson;
        } else {
            jsonResult = bundleToJson(data.getExtras());
        }
        jsonResult = addActivityResultCode(jsonResult, resultCode);
        debugInfo = jsonResult;
        Log.i("Mitaka","BoricaSoftPos result: " + jsonResult);
    }

    /**
     * Bundle key order is not defined, so with several brace-wrapped strings, which one is
     * returned is not fixed. Only the braces are checked; text that does not parse fails in
     * addActivityResultCode and is replaced by a fixed message.
     */
    private String firstJsonExtra(Intent data) {
        Bundle extras = data.getExtras();
        if (extras == null) {
            return "";
        }
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String) {
                String str = ((String) value).trim();
                if (str.startsWith("{") && str.endsWith("}")) {
                    return str;
                }
            }
        }
        return "";
    }

    /**
     * String.valueOf turns numbers and booleans into strings, and null values are skipped; an
     * empty or null bundle yields a "failed" placeholder.
     */
    private String bundleToJson(Bundle extras) {
        JSONObject json = new JSONObject();
        try {
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        json.put(key, String.valueOf(value));
                    }
                }
            }
            if (json.length() < 1) {
                json.put("status", "failed");
                json.put("message", "SoftPOS returned no result fields");
            }
        } catch (Exception e) {
            return errorJson(e.getMessage());
        }
        return json.toString();
    }

    /**
     * The literal fallback avoids recursing into JSON building when put itself throws.
     */
    private String errorJson(String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", "failed");
            json.put("message", message != null ? message : "SoftPOS integration error");
            return json.toString();
        } catch (Exception e) {
            return "{\"status\":\"failed\",\"message\":\"SoftPOS integration error\"}";
        }
    }

    private String activityResultJson(String status, String message, int resultCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("status", status);
            json.put("message", message);
            json.put("activity_result_code", resultCode);
            return json.toString();
        } catch (Exception e) {
            return errorJson(e.getMessage());
        }
    }

    /**
     * status and message are added only when they are missing and the code is not RESULT_OK, so an
     * OK reply without them stays without them. Example: {"code":"00"} with code 0 becomes
     * {"code":"00","activity_result_code":0,"status":"cancelled","message":"SoftPOS transaction
     * cancelled"}.
     */
    private String addActivityResultCode(String jsonText, int resultCode) {
        try {
            JSONObject json = new JSONObject(jsonText);
            json.put("activity_result_code", resultCode);
            if (!json.has("status") && resultCode != Activity.RESULT_OK) {
                json.put("status", "cancelled");
            }
            if (!json.has("message") && resultCode != Activity.RESULT_OK) {
                json.put("message", "SoftPOS transaction cancelled");
            }
            return json.toString();
        } catch (Exception e) {
            return activityResultJson(
                    resultCode == Activity.RESULT_OK ? "failed" : "cancelled",
                    resultCode == Activity.RESULT_OK ? "SoftPOS returned invalid result JSON" : "SoftPOS transaction cancelled",
                    resultCode
            );
        }
    }

    /**
     * The message field is left out when it is empty, so the "prepare" and "startActivityForResult
     * called" snapshots carry only the request details.
     */
    private String debugJson(String stage, String packageName, String action, String extraName, String config, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("stage", stage);
            json.put("packageName", packageName);
            json.put("action", action);
            json.put("extraKey", extraName);
            json.put("config", config);
            if (message != null && message.length() > 0) {
                json.put("message", message);
            }
            return json.toString();
        } catch (Exception e) {
            return errorJson(e.getMessage());
        }
    }
}
