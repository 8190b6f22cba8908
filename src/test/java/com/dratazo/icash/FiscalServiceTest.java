/*
 * Tests of FiscalService and FiscalManager run against the FiscalService class from
 * com.android.fiscalservice.fiscalapp, connected through Robolectric's bindService. setUp clears
 * FiscalManager's static singleton and callback, creates the service from its bind intent and
 * registers the service's binder as the answer to bindService. Connection callbacks, requests and
 * replies all pass through the main looper. Nothing arrives until a test idles it or runs its
 * tasks one at a time, which lets tests look at a request before its reply comes in.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.dratazo.printer_lib.FiscalManager;
import com.dratazo.printer_lib.FiscalResponse;
import com.dratazo.printer_lib.R;
import com.dratazo.printer_lib.ServiceIntentBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class FiscalServiceTest {

    private Activity activity;
    private ComponentName component;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        // getInstance keeps its manager and callback in static fields; without clearing them, a
        // test would reuse a manager bound to an earlier test's activity.
        for (String name : new String[] {"instance", "serviceCallback"}) {
            Field f = FiscalManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The mapping is the default for every bindService; the component is only reported back.
        Intent bind = ServiceIntentBuilder.buildFiscalServiceBindIntent();
        com.android.fiscalservice.fiscalapp.FiscalService app = Robolectric.buildService(
                com.android.fiscalservice.fiscalapp.FiscalService.class, bind).create().get();
        // The class name matches the service's own, so the component reported to connections names
        // the real service class.
        component = new ComponentName("com.android.fiscalservice.fiscalapp", app.getClass().getName());
        // The binder comes from onBind with the same intent the library builds, so every bound
        // connection talks to this one service object.
        binder = app.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, binder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs every pending main-looper task, delivering connections, requests and replies in one
        // go.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readGivesReplyOnceItArrives() throws Exception {
        FiscalService service = new FiscalService(activity);
        idle();
        service.send("{\"command\":\"echo\",\"data\":\"abc\"}");
        // Right after send, the reply is still queued on the looper, so read(0) gives the waiting
        // marker.
        assertEquals("__waiting_answer__", service.read(0));
        idle();
        JSONObject reply = new JSONObject(service.read(0));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("abc", reply.getString("data"));
    }

    @Test
    public void replyToAnEarlierRequestIsNotTheAnswer() throws Exception {
        FiscalService service = new FiscalService(activity);
        idle();
        service.send("{\"command\":\"echo\",\"data\":\"first\"}");
        service.send("{\"command\":\"echo\",\"data\":\"second\"}");
        // the service takes both requests, then the first reply comes in
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("__waiting_answer__", service.read(0));
        idle();
        assertEquals("second", new JSONObject(service.read(0)).getString("data"));
    }

    @Test
    public void rejectedRequestIsNotOk() throws Exception {
        FiscalService service = new FiscalService(activity);
        idle();
        service.send("{\"command\":\"fly\"}");
        idle();
        JSONObject reply = new JSONObject(service.read(0));
        assertFalse(reply.getBoolean("ok"));
        // An unknown command comes back with ok false and message code 3.
        assertEquals(3, reply.getJSONArray("messages").getJSONObject(0).getInt("code"));
    }

    @Test
    public void errorsDialogListsMessagesAndCallbackRuns() {
        FiscalManager fm = FiscalManager.getInstance(activity).showErrors(true);
        idle();
        FiscalResponse[] got = new FiscalResponse[1];
        fm.sendCmd("not json", r -> got[0] = r);
        idle();
        // showErrors(true) makes the manager show a dialog for the failed "not json" request, and
        // the callback still gets the invalid response.
        assertFalse(got[0].isValid());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.printer_messages), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("ERROR: (1) Cannot parse request"));
    }

    @Test
    public void callbackRunsOnceConnected() {
        int[] calls = {0};
        FiscalManager fm = FiscalManager.getInstance(activity, () -> calls[0]++);
        // The connect callback does not run inside getInstance but only once the looper delivers
        // the connection, and then just once.
        assertEquals(0, calls[0]);
        idle();
        assertEquals(1, calls[0]);
        assertTrue(fm.connected());
    }

    @Test
    public void commandWhileUnboundBindsThenSends() throws Exception {
        FiscalManager fm = FiscalManager.getInstance(activity);
        int binds = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        FiscalResponse[] got = new FiscalResponse[1];
        fm.sendCmd("{\"command\":\"status\"}", r -> got[0] = r);
        // Sending while not yet connected starts a new binding, and the callback waits until the
        // connection is made and the reply is back.
        assertEquals(binds + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNull(got[0]);
        idle();
        assertTrue(got[0].getDataObj().getBoolean("ready"));

        // the service process restarts: its bindings connect again, and the command is not resent
        got[0] = null;
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
            connection.onServiceConnected(component, binder);
        }
        idle();
        // Reconnecting every binding after a disconnect does not send the earlier command again,
        // and the manager still counts as connected.
        assertNull(got[0]);
        assertTrue(fm.connected());
    }

    @Test
    public void commandToADeadServiceGoesOutOnceBoundAgain() throws Exception {
        FiscalManager fm = FiscalManager.getInstance(activity);
        idle();
        Field messenger = FiscalManager.class.getDeclaredField("fiscalServiceMessenger");
        messenger.setAccessible(true);
        // The manager's messenger is swapped for one whose every transact throws
        // DeadObjectException, so this messenger can never deliver a command.
        messenger.set(fm, new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        FiscalResponse[] got = new FiscalResponse[1];
        fm.sendCmd("{\"command\":\"status\"}", r -> got[0] = r);
        idle();
        // The status reply still arrives after idling, so the command reached the service over a
        // fresh binding.
        assertTrue(got[0].getDataObj().getBoolean("ready"));
    }
}
