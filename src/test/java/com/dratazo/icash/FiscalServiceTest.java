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
import android.os.Looper;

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

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"instance", "serviceCallback"}) {
            Field f = FiscalManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The mapping is the default for every bindService; the component is only reported back.
        Intent bind = ServiceIntentBuilder.buildFiscalServiceBindIntent();
        com.android.fiscalservice.fiscalapp.FiscalService app = Robolectric.buildService(
                com.android.fiscalservice.fiscalapp.FiscalService.class, bind).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.fiscalservice.fiscalapp", app.getClass().getName()),
                app.onBind(bind));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readGivesReplyOnceItArrives() throws Exception {
        FiscalService service = new FiscalService(activity);
        idle();
        service.send("{\"command\":\"echo\",\"data\":\"abc\"}");
        assertEquals("__waiting_answer__", service.read(0));
        idle();
        JSONObject reply = new JSONObject(service.read(0));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("abc", reply.getString("data"));
    }

    @Test
    public void rejectedRequestIsNotOk() throws Exception {
        FiscalService service = new FiscalService(activity);
        idle();
        service.send("{\"command\":\"fly\"}");
        idle();
        JSONObject reply = new JSONObject(service.read(0));
        assertFalse(reply.getBoolean("ok"));
        assertEquals(3, reply.getJSONArray("messages").getJSONObject(0).getInt("code"));
    }

    @Test
    public void errorsDialogListsMessagesAndCallbackRuns() {
        FiscalManager fm = FiscalManager.getInstance(activity).showErrors(true);
        idle();
        FiscalResponse[] got = new FiscalResponse[1];
        fm.sendCmd("not json", r -> got[0] = r);
        idle();
        assertFalse(got[0].isValid());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.printer_messages), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("ERROR: (1) Cannot parse request"));
    }

    @Test
    public void callbackRunsOnceConnected() {
        int[] calls = {0};
        FiscalManager fm = FiscalManager.getInstance(activity, () -> calls[0]++);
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
        assertEquals(binds + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertNull(got[0]);
        idle();
        assertTrue(got[0].getDataObj().getBoolean("ready"));
    }
}
