/*
 * Runs a caller's FiscalRunnable on a connection to the fiscal module obtained through
 * FiscalManager. runTask turns the module on when its status is 0, opens a socket and wraps its
 * streams in an FMP_P6X_BGR using cp1251. It probes that connection with pollCommand, reopening it
 * when the probe fails, then runs the task and closes both objects in the finally block. Failures
 * are reported through showInfo rather than returned.
 */
package com.mirivo.demoapp.cmd;

import android.content.Context;
import android.util.Log;

import com.android.fiscal.FiscalManager;
import com.android.fiscal.FiscalSocket;
import com.mirivo.bluecashSDK.sdk.FiscalException;
import com.mirivo.bluecashSDK.sdk.model.FMP_P6X_BGR;

import java.io.IOException;
import java.nio.charset.Charset;

public class TaskFP {

    private Context ctx;
    private FiscalManager mFiscalManager;

    /**
     * With 4, the loop probes at most four times and reopens the connection at most three times.
     */
    final int MAX_TO = 4;
    private int readyTimeOut = 0;

    public TaskFP(Context context) {
        this.ctx = context;
        this.mFiscalManager = FiscalManager.getInstance(context);
    }

    public void runTask(FiscalRunnable fiscalRunnable) {
        FiscalSocket socket = null;
        try {
            // status 0: the fiscal module is turned off
            if (mFiscalManager.getStatus() == 0) {
                if (ctx != null)
                    showInfo("Fiscal module turn-on...");
                mFiscalManager.turnOn();
            }
            // A second openDevice call is made when the first returns null; null from both is
            // reported as a busy module and the task is skipped.
            socket = mFiscalManager.openDevice();
            if (socket == null)
                socket = mFiscalManager.openDevice();
        } catch (Exception e) {
            // Any exception from the status check, turn-on or opening ends runTask here without
            // running the task.
            showInfo("Not found com.mirivo.android.fiscal...");
            return;
        }
        if (socket == null) {
            if (ctx != null)
                showInfo("Fiscal module is busy...");
            return;
        }
        FMP_P6X_BGR fmp = new FMP_P6X_BGR(socket.getInputStream(), socket.getOutputStream(), Charset.forName("cp1251"));
        fmp.setCriticalStatus(initCriticalStatus());
        try {
            readyTimeOut = MAX_TO;
            // Failed probes predecrement readyTimeOut from 4 to 3, 2 and 1 with a reopen each
            // time, and a fourth failure makes it 0 and ends the loop; the task runs either way.
            while (!pollCommand(fmp) && --readyTimeOut > 0) {
                // The module takes one connection at a time, so the failed one is closed first.
                fmp.close();
                socket.close();
                socket = mFiscalManager.openDevice();
                fmp = new FMP_P6X_BGR(socket.getInputStream(), socket.getOutputStream(), Charset.forName("cp1251"));
                fmp.setCriticalStatus(initCriticalStatus());
            }
            fiscalRunnable.run(fmp);

        } catch (Exception ex) {
            // Exceptions from reopening or from the task itself are logged here and not rethrown.
            showInfo("General error: " + ex.getMessage());

        } finally {
            // fmp and the socket in use are closed here.
            fmp.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Returns true only when command74Variant0Version0 completes; an IOException is swallowed
     * silently and a FiscalException has its stack trace printed, both giving false.
     */
    private boolean pollCommand(FMP_P6X_BGR fmp) {
        try {
            fmp.command74Variant0Version0();
            return true;
        } catch (IOException e) {
        } catch (FiscalException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Protected so a subclass can route messages elsewhere; by default they go to the Android
     * error log.
     */
    protected void showInfo(String message) {
        Log.e("Mitaka", "showInfo: " + message);
    }

    // Marks which bits of the device status bytes are treated as critical
    private boolean[][] initCriticalStatus() {
        // New boolean arrays start all false, so only the true entries matter: row 0 bits 0-1, row
        // 1 bits 0-1, row 2 bits 0 and 2, row 4 bits 4-6; row 7 is never assigned.
        boolean[][] tmp = new boolean[8][8];
        tmp[0][7] = false;
        tmp[0][6] = false;
        tmp[0][5] = false;
        tmp[0][4] = false;
        tmp[0][3] = false;
        tmp[0][2] = false;
        tmp[0][1] = true;
        tmp[0][0] = true;

        tmp[1][7] = false;
        tmp[1][6] = false;
        tmp[1][5] = false;
        tmp[1][4] = false;
        tmp[1][3] = false;
        tmp[1][2] = false;
        tmp[1][1] = true;
        tmp[1][0] = true;

        tmp[2][7] = false;
        tmp[2][6] = false;
        tmp[2][5] = false;
        tmp[2][4] = false;
        tmp[2][3] = false;
        tmp[2][2] = true;
        tmp[2][1] = false;
        tmp[2][0] = true;

        tmp[3][7] = false;
        tmp[3][6] = false;
        tmp[3][5] = false;
        tmp[3][4] = false;
        tmp[3][3] = false;
        tmp[3][2] = false;
        tmp[3][1] = false;
        tmp[3][0] = false;

        tmp[4][7] = false;
        tmp[4][6] = true;
        tmp[4][5] = true;
        tmp[4][4] = true;
        tmp[4][3] = false;
        tmp[4][2] = false;
        tmp[4][1] = false;
        tmp[4][0] = false;

        tmp[5][7] = false;
        tmp[5][6] = false;
        tmp[5][5] = false;
        tmp[5][4] = false;
        tmp[5][3] = false;
        tmp[5][2] = false;
        tmp[5][1] = false;
        tmp[5][0] = false;

        tmp[6][7] = false;
        tmp[6][6] = false;
        tmp[6][5] = false;
        tmp[6][4] = false;
        tmp[6][3] = false;
        tmp[6][2] = false;
        tmp[6][1] = false;
        tmp[6][0] = false;
        return tmp;
    }
}
