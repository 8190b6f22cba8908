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
    private static String result;
    private FiscalManager fiscalManager;

    public FiscalService(Activity activity) {
        this.activity = activity;
        this.fiscalManager = FiscalManager.getInstance(activity.getApplicationContext());
        fiscalManager.showErrors(false);
    }

    public void send(String request) {
        Log.i("FiscalService", "---------> " + request);
        result = "__waiting_answer__";
        fiscalManager.sendCmd(request, new CallbackRunnable() {
            @Override
            public void run(FiscalResponse response) {
                result = response.getJson().toString();
                Log.i("FiscalService", "<--------- " + result);
            }
        });
    }

    /**
     * Returns the latest response whatever the id. Callers poll until it stops being
     * "__waiting_answer__".
     */
    public String read(int id) {
        return result;
    }
}
