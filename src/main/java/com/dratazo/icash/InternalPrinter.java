/*
 * Sends custom commands to a fiscal printer through TaskFP and lets the caller poll for each
 * answer by sequence number. send marks the shared answer as waiting, records seq, then queues a
 * runnable that calls customCommand and stores its reply, or a tab-separated "__error__" string,
 * through answer. read returns the stored text only while seq is still the latest one sent.
 */
package com.dratazo.icash;

import android.app.Activity;
import android.util.Log;

import com.mirivo.bluecashSDK.sdk.FiscalException;
import com.mirivo.bluecashSDK.sdk.model.FMP_P6X_BGR;
import com.mirivo.demoapp.cmd.FiscalRunnable;
import com.mirivo.demoapp.cmd.TaskFP;

import java.io.IOException;

public class InternalPrinter {

    private final TaskFP myTask;

    private Activity activity;

    /**
     * Static, so all instances share one pending answer and one sequence number. A later send from
     * any instance replaces both, and the answer to an earlier send is then dropped.
     */
    private static String result;
    private static int last_cmd_seq;

    public InternalPrinter(Activity activity){
        this.activity=activity;
        myTask = new TaskFP(this.activity.getApplicationContext());
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x01, (byte)0xAB} gives "01ab"; %02x prints a
     * negative byte as its unsigned value.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for(byte b: a)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public void send(final int cmd, int seq, final String data) {

        Log.i("Mitaka", "send: cmd=" + cmd + ",seq=" + seq + ",data" + data);

        // Both fields change together under the class lock, which answer and read also use, so a
        // new seq is never paired with an old answer.
        synchronized (InternalPrinter.class) {
            result = "__waiting_answer__";
            last_cmd_seq = seq;
        }

        myTask.runTask(new FiscalRunnable() {
            @Override
            public void run(FMP_P6X_BGR fp) {
                try {

                    answer(seq, fp.customCommand(cmd, data));

                } catch(FiscalException e) {
                    int ec = e.getErrorCode();
                    String sb = byteArrayToHex(e.getStatusBytes());
                    String msg = e.getMessage();

                    Log.i("Mitaka", "send: FiscalException: " + e.getMessage());

                    // Error answers are tab-separated: marker, error code, status bytes in hex,
                    // message.
                    answer(seq, "__error__" + "\t" + ec + "\t" + sb + "\t" + msg);

                } catch(IOException e) {

                    // I/O and unsupported-operation failures carry no device status, so code 0 and
                    // empty status bytes are reported.
                    int ec = 0;
                    String sb = "";
                    String msg = e.getMessage();

                    Log.i("Mitaka", "send: IOException: " + e.getMessage());

                    answer(seq, "__error__" + "\t" + ec + "\t" + sb + "\t" + msg);

                } catch (UnsupportedOperationException e) {

                    int ec = 0;
                    String sb = "";
                    String msg = e.getMessage();

                    Log.i("Mitaka", "send: UnsupportedOperationException: " + e.getMessage());

                    answer(seq, "__error__" + "\t" + ec + "\t" + sb + "\t" + msg);

                }

            }
        });

    }

    /**
     * Keeps the answer only while seq is still the latest send.
     */
    private static synchronized void answer(int seq, String answer) {
        if (seq == last_cmd_seq) {
            result = answer;
        }
    }

    /**
     * Returns "__waiting_answer__" until the task answers, and "__wrong_seq__" once a later send
     * has replaced seq.
     */
    public String read(int seq) {

        Log.i("Mitaka", "read: seq=" + seq + ", result=" + result);

        synchronized (InternalPrinter.class) {
            if (last_cmd_seq != seq) {
                return "__wrong_seq__";
            }

            return result;
        }
    }
}
