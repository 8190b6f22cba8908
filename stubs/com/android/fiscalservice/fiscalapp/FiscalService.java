// Stand-in for the fiscal service app (package com.android.fiscalservice.fiscalapp), another
// program on the device, used where that app is not installed: a Messenger service that answers
// each what=1 request (Bundle "json") with a JSON reply (what=1, Bundle "json") to msg.replyTo.
package com.android.fiscalservice.fiscalapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Request: {"command": "status" | "datetime" | "echo", "data": ...}. Reply: {"ok", "messages":
 * [{type, text, code}], "data", "status": {"requests", "errors"}}, where the counters are the
 * requests answered and rejected so far. "status" answers {"ready": true} plus the counters,
 * "datetime" the service's clock as "yyyy-MM-dd HH:mm:ss", "echo" the request's "data". Rejected,
 * with "ok": false and one error message: a request that is not JSON (code 1), an echo without
 * "data" (code 2), an unknown or missing command (code 3).
 */
public class FiscalService extends Service {

    private static final String TAG = "FiscalServiceStub";
    static final int MSG_FISCAL_CMD = 1;

    private int requests = 0;
    private int errors = 0;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what != MSG_FISCAL_CMD) {
            return false;
        }
        String reply = answer(msg.getData().getString("json"));
        Message answer = Message.obtain(null, MSG_FISCAL_CMD);
        Bundle data = new Bundle();
        data.putString("json", reply);
        answer.setData(data);
        try {
            msg.replyTo.send(answer);
        } catch (RemoteException | NullPointerException e) {
            Log.w(TAG, "reply not delivered: " + e);
        }
        return true;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    String answer(String request) {
        requests++;
        JSONObject reply = new JSONObject();
        try {
            JSONObject req;
            try {
                req = new JSONObject(request == null ? "" : request);
            } catch (JSONException e) {
                return reject(reply, 1, "Cannot parse request: " + e.getMessage());
            }
            String command = req.optString("command");
            switch (command) {
                case "status":
                    reply.put("data", counters().put("ready", true));
                    break;
                case "datetime":
                    reply.put("data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                    break;
                case "echo":
                    if (!req.has("data")) {
                        return reject(reply, 2, "echo needs \"data\"");
                    }
                    reply.put("data", req.get("data"));
                    break;
                default:
                    return reject(reply, 3, "Unknown command: \"" + command + "\"");
            }
            return reply.put("ok", true).put("messages", new JSONArray()).put("status", counters()).toString();
        } catch (JSONException e) {
            return reject(new JSONObject(), 1, e.getMessage());
        }
    }

    private String reject(JSONObject reply, int code, String text) {
        errors++;
        Log.i(TAG, "rejected: " + text);
        try {
            JSONObject message = new JSONObject().put("type", "error").put("text", text).put("code", code);
            return reply.put("ok", false).put("messages", new JSONArray().put(message))
                    .put("status", counters()).toString();
        } catch (JSONException e) {
            return "{\"ok\":false}";
        }
    }

    private JSONObject counters() throws JSONException {
        return new JSONObject().put("requests", requests).put("errors", errors);
    }
}
