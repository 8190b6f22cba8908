/*
 * Talks to a separately installed fiscal service by binding to it and exchanging JSON strings
 * through Messengers. getInstance creates one shared manager and asks connectToService for a
 * lasting binding, which reports itself to the static ServiceCallback. sendCmd wraps a JSON string
 * in a message whose reply handler parses the answer into a FiscalResponse, shows its errors and
 * runs the caller's callback. While no binding is live, sendCmd hands the command to
 * reconnectService, which binds once more and sends when bound. Every connection writes the shared
 * serviceConnected flag and fiscalServiceMessenger, and serviceDisconnected clears both.
 */
package com.dratazo.printer_lib;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

public class FiscalManager {

    private static FiscalManager instance;
    private static ServiceCallback serviceCallback = null;
    /**
     * Used as the message code both for requests and for replies; the reply handler acts only on
     * this code.
     */
    static final int MSG_FISCAL_CMD = 1;
    /**
     * Null while no service is bound; sendCmd uses it only after serviceConnected is true.
     */
    Messenger fiscalServiceMessenger = null;
    private boolean serviceConnected = false;
    /** The binding connectToService holds, once bindService accepted it. */
    private ServiceConnection connection;
    /**
     * The context from the first getInstance call; later calls with another context do not replace
     * it. Dialogs and toasts use it.
     */
    private Context context;
    private boolean showErrors = true;

    public interface ServiceCallback {
        void onServiceConnected();
    }

    private FiscalManager(Context context) {
        this.context = context;
    }

    /**
     * The callback is stored before the instance exists, so a first binding can report to it. If
     * the service is already connected, connectToService returns early and this new callback is
     * not run until some later connection.
     */
    public static FiscalManager getInstance(Context context, ServiceCallback serviceCallback) {
        FiscalManager.serviceCallback = serviceCallback;
        return getInstance(context);
    }

    public static FiscalManager getInstance(Context context) {
        if (instance == null) {
            instance = new FiscalManager(context);
        }
        // Binding is requested until one is held.
        instance.connectToService();
        return instance;
    }

    public boolean connected() {
        return serviceConnected;
    }

    //переключатели наличия алерт диалогов
    public FiscalManager showErrors(boolean show) {
        showErrors = show;
        return this;
    }

    // для отправки JSON из String в Fiscal Service
    public void sendCmd(final String JSON, final CallbackRunnable callback) {
        // Without a live binding the command is not dropped: reconnectService binds and sends it
        // once connected.
        if (!serviceConnected){
            reconnectService(JSON, callback);
            return;
        }
        Message msg = Message.obtain(null, MSG_FISCAL_CMD);

        // A fresh Messenger per command ties each reply to its own callback. The main looper makes
        // both the dialog and the callback run on the UI thread.
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle reply = msg.getData();
                switch (msg.what) {
                    case MSG_FISCAL_CMD:
                        FiscalResponse response = new FiscalResponse();
                        response.setResponse(reply.getString("json"));
                        // A reply with "ok" false, or one that failed to parse, shows its messages
                        // first; the callback still runs afterwards.
                        if (!response.isValid()) {
                            showResponseErrors(response.getMessagesString());
                        }
                        callback.run(response);
                        break;
                }
                return true;
            }
        }));
        Bundle data = new Bundle();
        data.putString("json", JSON);
        msg.setData(data);
        // A send that fails because the service died goes out again once it is bound anew.
        try {
            fiscalServiceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Clearing the state first makes reconnectService bind anew instead of sending
            // straight back through the failed Messenger.
            serviceDisconnected();
            reconnectService(JSON, callback);
        }
    }

    /**
     * If the dialog cannot be built or shown, for example when the context cannot host a window,
     * the same text appears as a long toast. Nothing is shown when showErrors is false.
     */
    private void showResponseErrors(String errorMessages) {
        if (showErrors) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.printer_messages);
                builder.setMessage(errorMessages);
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (Exception e) {
                Toast.makeText(context, errorMessages, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same dialog-or-toast pattern as showResponseErrors, with a request-error title, for callers
     * to report their own failures.
     */
    public void showRequestError(String text) {
        if (showErrors) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.printer_request_error);
                builder.setMessage(text);
                builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } catch (Exception e) {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Each unconnected call registers its own ServiceConnection and sends its command once, when
     * first bound; a later reconnect of that binding, after the service restarted, sends nothing.
     * This path never calls serviceCallback.
     */
    public void reconnectService(final String JSON, final CallbackRunnable callback){
        Log.d("Tobren", "------------ reconnectService ----------------- " + serviceConnected + "JSON: " + JSON);
        // The service may have connected since sendCmd checked, so the command is sent straight
        // away.
        if (serviceConnected) {
            sendCmd(JSON, callback);
        } else {
            ServiceConnection conn = new ServiceConnection() {
                // Stops a later reconnect of this same binding from sending the command a second
                // time.
                private boolean sent = false;

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d("Tobren", "------------ onServiceReConnected -----------------");
                    fiscalServiceMessenger = new Messenger(service);
                    serviceConnected = true;
                    if (!sent) {
                        sent = true;
                        sendCmd(JSON, callback);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceDisconnected();
                }
            };
            Intent bindIntent = ServiceIntentBuilder.buildFiscalServiceBindIntent();
            // The bind result is only logged: if bindService returns false, the command is not
            // sent and the callback does not run.
            Log.i("Tobren", "Reconnect binding requested successfully: "
                    + context.getApplicationContext().bindService(bindIntent, conn, Context.BIND_AUTO_CREATE));

        }
    }

    public void connectToService() {
        Log.d("Tobren", "------------ connectToService -----------------" + serviceConnected);
        // Skips binding after a connection has been reported, or while its binding is held: that
        // binding reconnects by itself.
        if (serviceConnected || connection != null) {
            return;
        }
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d("Tobren", "------------ onServiceConnected -----------------");
                fiscalServiceMessenger = new Messenger(service);
                serviceConnected = true;
                if (serviceCallback != null) {
                    serviceCallback.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceDisconnected();
            }
        };
        Intent bindIntent = ServiceIntentBuilder.buildFiscalServiceBindIntent();
        // Binding through the application context keeps the binding independent of whichever
        // context the caller passed in.
        boolean bound = context.getApplicationContext().bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
        Log.i("Tobren", "Binding requested successfully: " + bound);
        // Only an accepted binding is kept, so a rejected one leaves connection null and the next
        // getInstance call tries again.
        if (bound) {
            connection = conn;
        }
    }

    /**
     * Leaves connection as it is, so the held binding stays registered and later restores both
     * fields through onServiceConnected.
     */
    private void serviceDisconnected() {
        Log.d("Tobren", "------------ serviceDisconnected -----------------");
        serviceConnected = false;
        fiscalServiceMessenger = null;
    }

}
