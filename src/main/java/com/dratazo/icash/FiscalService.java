package com.dratazo.icash;

import android.app.Activity;
import android.util.Log;

import com.dratazo.printer_lib.CallbackRunnable;
import com.dratazo.printer_lib.FiscalManager;
import com.dratazo.printer_lib.FiscalResponse;

public class FiscalService {

    private Activity activity;
    /**
     * Static and shared by all instances. It holds "__waiting_answer__" until the callback stores
     * the response JSON.
     */
    private static volatile String result;
    /**
     * The callback of the latest send. A reply to an earlier request is dropped, so it cannot
     * stand as the answer to this one.
     */
    private static CallbackRunnable pending;
    private FiscalManager fiscalManager;

    public FiscalService(Activity activity) {
        this.activity = activity;
        this.fiscalManager = FiscalManager.getInstance(activity.getApplicationContext());
        fiscalManager.showErrors(false);
    }

    public void send(String request) {
        Log.i("FiscalService", "---------> " + request);
        CallbackRunnable callback = new CallbackRunnable() {
            @Override
            public void run(FiscalResponse response) {
                synchronized (FiscalService.class) {
                    if (pending != this) return;
                    result = response.getJson().toString();
                }
                Log.i("FiscalService", "<--------- " + result);
            }
        };
        synchronized (FiscalService.class) {
            result = "__waiting_answer__";
            pending = callback;
        }
        fiscalManager.sendCmd(request, callback);
    }

    /**
     * Returns the answer to the latest send whatever the id. Callers poll until it stops being
     * "__waiting_answer__".
     */
    public String read(int id) {
        return result;
    }
}
