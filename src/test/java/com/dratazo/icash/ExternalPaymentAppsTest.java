/*
 * Robolectric tests cover ICashActivity's bridges to outside payment apps (posBridgeApp,
 * tapOnPhone, boricaSoftPos and myPosGlass) and the refund and void intents built by MyPOSIntents.
 * Each bridge starts another app through the activity. The test takes the started intent from the
 * shadow activity and checks its action and extras. It then hands a result back with
 * receiveResult, which reaches the activity's result handling, and reads it through the bridge's
 * getResult. setUp builds a new activity for every test, so bridge state never carries from one
 * test to the next.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.fenlalio.glasssdk.Currency;
import com.fenlalio.glasssdk.MyPOSIntents;
import com.fenlalio.glasssdk.MyPOSRefund;
import com.fenlalio.glasssdk.MyPOSVoid;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExternalPaymentAppsTest {

    private ICashActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the bridge fields exist
        // before any test uses them.
        activity = Robolectric.buildActivity(ICashActivity.class).setup().get();
    }

    @Test
    public void posBridgeAnswerIsReadOnce() throws Exception {
        assertTrue(activity.posBridgeApp.purchase(12.5, 1.0, "EUR", "bank", "ref-1"));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.RUN", request.getAction());
        // The request travels as a JSON string in TRANSACTION_DATA, with the operation name and
        // the amount nested under payload.
        JSONObject data = new JSONObject(request.getStringExtra("TRANSACTION_DATA"));
        assertEquals("payment_request", data.getString("operation"));
        assertEquals(12.5, data.getJSONObject("payload").getDouble("amount"), 0);

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra("TRANSACTION_RESULT", "{\"status\":\"paid\"}"));
        // getResult hands out the answer once; a second call gives an empty string until another
        // result arrives.
        assertEquals("{\"status\":\"paid\"}", activity.posBridgeApp.getResult());
        assertEquals("", activity.posBridgeApp.getResult());

        activity.posBridgeApp.getStatus("bank", "ref-1");
        request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data is turned into this text with the result code,
        // RESULT_CANCELED being 0.
        assertEquals("Activity result failed with resultCode: 0", activity.posBridgeApp.getResult());
    }

    @Test
    public void tapOnPhoneOpensThePaymentUri() {
        assertTrue(activity.tapOnPhone.purchase(12.34, 0.5, "BGN", "t-1", "client", "secret"));
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("vivapayclient", uri.getScheme());
        // Amounts travel in minor units: 12.34 becomes "1234" and the 0.5 fee becomes "50", while
        // BGN is sent as its ISO 4217 numeric code 975.
        assertEquals("1234", uri.getQueryParameter("amount"));
        assertEquals("50", uri.getQueryParameter("ISV_amount"));
        assertEquals("975", uri.getQueryParameter("ISV_currencyCode"));
    }

    @Test
    public void boricaSoftPosNeedsAnAppForItsAction() throws Exception {
        // An empty package name fails before anything starts, and the reason is put in getResult.
        assertFalse(activity.boricaSoftPos.purchase("", "10.00", "0", "ref", true));
        assertTrue(activity.boricaSoftPos.getResult().contains("package name is empty"));
        // A package with no activity for its action also fails, this time as not installed.
        assertFalse(activity.boricaSoftPos.purchase("com.bank.pos", "10.00", "0", "ref", true));
        assertTrue(activity.boricaSoftPos.getResult().contains("not installed"));

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.bank.pos";
        app.activityInfo.name = "com.bank.pos.PayActivity";
        // The action is the package name followed by ".SOFTPOS"; once an activity resolves for it,
        // purchase starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("com.bank.pos.SOFTPOS"), app);
        assertTrue(activity.boricaSoftPos.purchase("com.bank.pos", "10.00", "0", "ref", true));
        assertTrue(activity.boricaSoftPos.getDebugInfo().contains("startActivityForResult called"));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        JSONObject config = new JSONObject(request.getStringExtra("com.bank.pos.CONFIGURATION"));
        // The configuration extra is keyed by the package name plus ".CONFIGURATION", and its
        // payload is itself a JSON string, so it is parsed a second time to reach data.amount.
        assertEquals("10.00", new JSONObject(config.getString("payload")).getJSONObject("data").getString("amount"));

        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", "{\"status\":\"approved\"}"));
        JSONObject result = new JSONObject(activity.boricaSoftPos.getResult());
        assertEquals("approved", result.getString("status"));
        // The result is the app's JSON with the activity's result code added as
        // activity_result_code.
        assertEquals(Activity.RESULT_OK, result.getInt("activity_result_code"));
    }

    @Test
    public void myPosGlassPaymentAndItsAnswers() throws Exception {
        assertTrue(activity.myPosGlass.purchase(9.99, "EUR"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The payment goes out with request code 2214, the amount and currency as extras, a
        // non-empty foreign_transaction_id and the fixed reference number "asd123asd".
        assertEquals(2214, request.requestCode);
        assertEquals("com.fenlalio.transaction.START_TRANSACTION", request.intent.getAction());
        assertEquals(9.99, request.intent.getDoubleExtra("amount", 0), 0);
        assertEquals("EUR", request.intent.getStringExtra("currency"));
        assertFalse(request.intent.getStringExtra("foreign_transaction_id").isEmpty());
        assertEquals("asd123asd", request.intent.getStringExtra("reference_number"));

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("status", 0).putExtra("authorization_code", "A1B2C3").putExtra("STAN", 17));
        JSONObject result = new JSONObject(activity.myPosGlass.getResult());
        // status 0 with RESULT_OK gives "approved", and authorization_code and STAN are copied
        // from the answer.
        assertEquals("approved", result.getString("resultCode"));
        assertEquals("A1B2C3", result.getString("authorization_code"));
        assertEquals(17, result.getInt("STAN"));

        activity.myPosGlass.purchase(1.0, "GBP");
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A cancelled answer with no data gives "declined".
        assertEquals("declined", new JSONObject(activity.myPosGlass.getResult()).getString("resultCode"));
    }

    @Test
    public void myPosRefundAndVoidIntents() {
        Intent refund = MyPOSIntents.getRefundIntent(MyPOSRefund.builder().refundAmount(5.5)
                .currency(Currency.BGN).foreignTransactionId("f-1").build(), true);
        // The refund intent carries request_code 103 together with the amount and the currency
        // name.
        assertEquals(103, refund.getIntExtra("request_code", 0));
        assertEquals(5.5, refund.getDoubleExtra("amount", 0), 0);
        assertEquals("BGN", refund.getStringExtra("currency"));

        Intent voidOne = MyPOSIntents.getVoidIntent(MyPOSVoid.builder().STAN(42).authCode("AC1")
                .dateTime("251217103000").build(), false);
        // A void that names a STAN uses the VOID_EX action and carries the STAN.
        assertEquals("com.fenlalio.transaction.VOID_EX", voidOne.getAction());
        assertEquals(42, voidOne.getIntExtra("STAN", 0));
        Intent voidLast = MyPOSIntents.getVoidIntent(MyPOSVoid.builder().voidLastTransactionFlag(true).build(), false);
        assertEquals("com.fenlalio.transaction.VOID", voidLast.getAction());
        // A void of the last transaction uses the plain VOID action and carries no STAN.
        assertFalse(voidLast.hasExtra("STAN"));
    }
}
