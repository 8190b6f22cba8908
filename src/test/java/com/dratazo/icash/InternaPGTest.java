/*
 * Tests InternaPG, the kiosk's card-payment path through the datecspaysdk app classes. Each
 * InternaPG call starts the payment service, PinpadHost.runStartedService carries it out, and
 * pg.getResult gives the JSON answer. run() joins the last two steps, so every operation here is
 * followed by run before its result is read. Results carry the transaction's TLV data as hex in
 * transactionData, which receiptNumber walks to find the receipt number.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.mirivo.datecspaysdk.app.MirivoPayService;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.mirivo.datecspaysdk.app.PinpadHost;
import com.mirivo.datecspaysdk.pinpad.MirivoPayReceipt;
import com.mirivo.datecspaysdk.tlv.BerTlv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class InternaPGTest {

    private InternaPG pg;

    @Before
    public void setUp() {
        pg = new InternaPG(Robolectric.buildActivity(ICashActivity.class).setup().get());
    }

    private JSONObject run() throws Exception {
        PinpadHost.runStartedService();
        return new JSONObject(pg.getResult());
    }

    private static int receiptNumber(JSONObject approved) throws Exception {
        // Reads TLVs one after another, each create moving the buffer on, until tag 9F41, whose
        // BCD value is parsed as the receipt number; the loop has no other way out.
        ByteBuffer data = ByteBuffer.wrap(hex(approved.getString("transactionData")));
        while (true) {
            BerTlv tlv = BerTlv.create(data);
            if (tlv.getTag().toIntValue() == 0x9F41) return Integer.parseInt(MirivoPayReceipt.bcdToString(tlv.getValue()));
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        // Two hex digits make one byte, so "4D2" after "810400000" gives bytes 81 04 00 00 04 D2.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Test
    public void purchaseIsApprovedOrDeclinedAndReadOnce() throws Exception {
        assertTrue(pg.purchase(12.34));
        JSONObject approved = run();
        assertEquals("approved", approved.getString("resultCode"));
        assertEquals(12, approved.getString("ReferenceNumber").length());
        assertEquals(6, approved.getString("AuthorizationID").length());
        // The amount 12.34 is sent as 1234 minor units, that is 0x4D2, under tag 81 with length
        // 04.
        assertTrue(approved.getString("transactionData").contains("810400000" + "4D2"));
        assertTrue(approved.getBoolean("ready"));
        assertEquals("{}", pg.getResult());

        pg.purchase(12.99);
        JSONObject declined = run();
        assertEquals("declined", declined.getString("resultCode"));
        assertEquals(1, declined.getInt("errorCode"));
        // A 12.99 purchase is declined with errorCode 1, and the message holds both texts checked
        // here.
        assertTrue(declined.getString("message").contains("Отказана от издателя на картата"));
        assertTrue(declined.getString("message").contains("Недостатъчна наличност"));
    }

    @Test
    public void statusFindsAnEarlierReceipt() throws Exception {
        pg.purchase(7.00);
        JSONObject purchase = run();
        int receipt = receiptNumber(purchase);

        pg.status(receipt);
        JSONObject status = run();
        assertEquals("approved", status.getString("resultCode"));
        // Asking for an earlier receipt number gives back that approved transaction.
        assertEquals(receipt, receiptNumber(status));

        pg.status(receipt + 1000);
        // An unknown receipt number gives empty transactionData.
        assertEquals("", run().getString("transactionData"));
    }

    /** Runs a transaction the kiosk does not offer itself and gives its final bundle. */
    private static Bundle start(MirivoPayTransaction.Builder builder) {
        // The receiver has a null handler, so each result is passed straight to onReceiveResult;
        // last keeps only the final bundle.
        Bundle[] last = new Bundle[1];
        builder.build().startService(RuntimeEnvironment.getApplication(), new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                last[0] = resultData;
            }
        });
        PinpadHost.runStartedService();
        return last[0];
    }

    @Test
    public void endOfDayReportsTheDay() throws Exception {
        pg.endOfDay();
        // This first end of day means the later report counts only the transactions that follow
        // it.
        run();
        pg.purchase(10.00);
        run();
        pg.purchase(5.00);
        JSONObject second = run();
        // Cancels the 5.00 purchase by its reference number and authorization code, the amount
        // being 500 minor units.
        start(new MirivoPayTransaction.Builder(7).setAmount(500)
                .setReferenceNumber(second.getString("ReferenceNumber"))
                .setAuthorizationCode(second.getString("AuthorizationID")));
        // a purchase with cashback and its void leave the balance as it was
        Bundle cashback = start(new MirivoPayTransaction.Builder(2).setAmount(2000).setAmountOther(500));
        start(new MirivoPayTransaction.Builder(7).setAmount(2000)
                .setReferenceNumber(cashback.getString(MirivoPayService.EXTRA_TRANSACTION_REFERENCE_NUMBER))
                .setAuthorizationCode(cashback.getString(MirivoPayService.EXTRA_TRANSACTION_AUTHORIZATION_CODE)));

        pg.endOfDay();
        JSONObject report = run();
        assertEquals("report_approved", report.getString("resultCode"));
        String message = report.getString("message");
        assertTrue(message, message.startsWith("КИОСК\n"));
        assertTrue(message, message.contains("ТЕРМИНАЛ: SIM00001"));
        assertTrue(message, message.contains("ФАЙЛ: "));
        assertTrue(message, message.matches("(?s).*\nПОКУПКА +002 +15\\.00 EUR\n.*"));
        assertTrue(message, message.matches("(?s).*\nОТМЯНА ПОКУПКА001 +5\\.00 EUR\n.*"));
        // Two purchases make 10.00 + 5.00 = 15.00, one cancellation takes off 5.00, and the
        // balance is 15.00 − 5.00 = 10.00.
        assertTrue(message, message.matches("(?s).*\nБАЛАНС +10\\.00 EUR\n-+\n"));
    }
}
