/*
 * Drives MirivoPayService end to end on Robolectric. Each test builds a transaction as the screens
 * do, lets the application record the start, then creates and starts the service by hand. Results
 * collects every code and bundle the service sends and releases the test when a completed or error
 * code arrives; assertions then read the last bundle or the report records. Transaction data
 * arrives as concatenated BER-TLV objects that tlv() turns into a map by tag. Some tests hold the
 * pinpad socket themselves or hook the log stream to make the connection fail at a chosen point.
 */
package com.mirivo.datecspaysdk;

import static com.mirivo.datecspaysdk.app.MirivoPayService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.pinpad.PinpadManager;
import com.android.pinpad.PinpadSocket;
import com.mirivo.datecspaysdk.app.MirivoPayService;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.mirivo.datecspaysdk.pinpad.MirivoPayReceipt;
import com.mirivo.datecspaysdk.pinpad.TransactionResultReceiver;
import com.mirivo.datecspaysdk.tlv.BerTlv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MirivoPayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What the service sends; done at STATUS_COMPLETED or STATUS_ERROR. */
    static class Results extends ResultReceiver {
        final List<Integer> codes = new ArrayList<>();
        final List<Bundle> bundles = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        Results() {
            // A null handler makes ResultReceiver call onReceiveResult directly on the sending
            // thread, which is why that method is synchronized and the test waits on the latch.
            super(null);
        }

        @Override
        protected synchronized void onReceiveResult(int code, Bundle bundle) {
            codes.add(code);
            bundles.add(new Bundle(bundle));
            // Only the final codes release the latch; STATUS_STARTED and report records just
            // accumulate, with codes and bundles kept at matching indexes.
            if (code == STATUS_COMPLETED || code == STATUS_ERROR) done.countDown();
        }

        Bundle last() {
            return bundles.get(bundles.size() - 1);
        }

        List<Map<Integer, BerTlv>> records() {
            List<Map<Integer, BerTlv>> records = new ArrayList<>();
            for (int i = 0; i < codes.size(); i++)
                if (codes.get(i) == STATUS_REPORT_RECORD) records.add(tlv(bundles.get(i).getByteArray(EXTRA_TRANSACTION_DATA)));
            return records;
        }
    }

    private static Map<Integer, BerTlv> tlv(byte[] data) {
        Map<Integer, BerTlv> map = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        while (buffer.hasRemaining()) {
            BerTlv tlv = BerTlv.create(buffer);
            // Keyed by the tag's integer value; if a tag occurs twice, the later object replaces
            // the earlier one.
            map.put(tlv.getTag().toIntValue(), tlv);
        }
        return map;
    }

    /** Starts the job as the screens do, then runs the started service. */
    private Results run(MirivoPayTransaction.Builder builder) throws Exception {
        Results results = new Results();
        // Requesting the tags TransactionResultReceiver asks for makes the data carry the same
        // tags the screens see.
        builder.setTags(TransactionResultReceiver.requestedTags()).build().startService(app, results);
        // Under Robolectric startService only records the intent, so the test takes it back and
        // runs the service itself.
        return runService(shadowOf(app).getNextStartedService(), results);
    }

    private Results runService(Intent intent, Results results) throws Exception {
        // Creates the service, then starts it with flags 0 and start id 1; the final code may come
        // from another thread, hence the wait of up to 30 seconds.
        Robolectric.buildService(MirivoPayService.class, intent).create().startCommand(0, 1);
        assertTrue(results.done.await(30, TimeUnit.SECONDS));
        assertEquals(STATUS_STARTED, (int) results.codes.get(0));
        return results;
    }

    private Bundle purchase(double amount) throws Exception {
        Results results = run(MirivoPayTransaction.builder(1).setAmount(amount));
        assertEquals(STATUS_COMPLETED, (int) results.codes.get(results.codes.size() - 1));
        return results.last();
    }

    @Test
    public void purchaseIsApproved() throws Exception {
        Bundle result = purchase(12.50);
        assertEquals(TRANSACTION_RESULT_APPROVED, result.getInt(EXTRA_TRANSACTION_RESULT_CODE));
        assertTrue(result.getString(EXTRA_TRANSACTION_REFERENCE_NUMBER).matches("\\d{12}"));
        assertEquals(6, result.getString(EXTRA_TRANSACTION_AUTHORIZATION_CODE).length());
        // Tag 0x81 holds the amount in cents: 12.50 becomes 1250.
        assertEquals(1250, tlv(result.getByteArray(EXTRA_TRANSACTION_DATA)).get(0x81).getValueInt());
    }

    @Test
    public void amountEndingIn99IsDeclinedByHost() throws Exception {
        Bundle result = purchase(12.99);
        assertEquals(TRANSACTION_RESULT_DECLINED, result.getInt(EXTRA_TRANSACTION_RESULT_CODE));
        assertEquals(1, result.getInt(EXTRA_TRANSACTION_ERROR_CODE));
        assertEquals(51, result.getInt(EXTRA_TRANSACTION_HOST_CODE));
    }

    @Test
    public void zeroAmountIsInvalidData() throws Exception {
        Results results = new Results();
        // The intent is built by hand with an int amount of 0, so the service's own amount check
        // is what rejects it.
        Intent intent = new Intent(app, MirivoPayService.class)
                .putExtra(EXTRA_TRANSACTION_TYPE, 1).putExtra(EXTRA_TRANSACTION_AMOUNT, 0).putExtra(EXTRA_RECEIVER, results);
        Bundle error = runService(intent, results).last();
        assertEquals(ERROR_INVALID_DATA, error.getInt(EXTRA_ERROR_CODE));
        assertEquals("Invalid amount", error.getString(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void endOfDayReportsEachEntryThenClearsTheJournal() throws Exception {
        // A first end-of-day empties any journal entries already present, so the second one
        // reports exactly the two purchases below.
        run(MirivoPayTransaction.builder(10));
        String first = purchase(1).getString(EXTRA_TRANSACTION_REFERENCE_NUMBER);
        String second = purchase(2).getString(EXTRA_TRANSACTION_REFERENCE_NUMBER);

        Results endOfDay = run(MirivoPayTransaction.builder(10));
        List<Map<Integer, BerTlv>> records = endOfDay.records();
        assertEquals(2, records.size());
        // Records come in journal order, and tag 0xDF07 carries the reference number returned for
        // each sale.
        assertEquals(first, records.get(0).get(0xDF07).getValueString());
        assertEquals(second, records.get(1).get(0xDF07).getValueString());
        assertEquals(TRANSACTION_RESULT_APPROVED, endOfDay.last().getInt(EXTRA_TRANSACTION_RESULT_CODE));

        purchase(3);
        Map<Integer, BerTlv> after = run(MirivoPayTransaction.builder(192)).records().get(0);
        // After the close, the first record of the next report carries a 0xDF61 value one higher
        // than the first record before it.
        assertEquals(records.get(0).get(0xDF61).getValueInt() + 1, after.get(0xDF61).getValueInt());
    }

    @Test
    public void reportAndSearchFindTheReceipt() throws Exception {
        Bundle sale = purchase(7.00);
        Map<Integer, BerTlv> saleTags = tlv(sale.getByteArray(EXTRA_TRANSACTION_DATA));
        // Tag 0x9F41 holds the receipt number as BCD digits; they are turned into a string and
        // parsed into an int for the search.
        int receipt = Integer.parseInt(MirivoPayReceipt.bcdToString(saleTags.get(0x9F41).getValue()));

        Results report = run(MirivoPayTransaction.builder(192));
        List<Map<Integer, BerTlv>> records = report.records();
        assertEquals(sale.getString(EXTRA_TRANSACTION_REFERENCE_NUMBER), records.get(records.size() - 1).get(0xDF07).getValueString());
        assertEquals(STATUS_COMPLETED, (int) report.codes.get(report.codes.size() - 1));

        Bundle found = run(MirivoPayTransaction.builder(196).setReceiptToSearch(receipt)).last();
        assertEquals(sale.getString(EXTRA_TRANSACTION_REFERENCE_NUMBER),
                tlv(found.getByteArray(EXTRA_TRANSACTION_DATA)).get(0xDF07).getValueString());
        // Adding 100000 gives a receipt number none of this test's sales has; the search still
        // completes, only without transaction data.
        Results absent = run(MirivoPayTransaction.builder(196).setReceiptToSearch(receipt + 100000));
        assertEquals(STATUS_COMPLETED, (int) absent.codes.get(absent.codes.size() - 1));
        assertFalse(absent.last().containsKey(EXTRA_TRANSACTION_DATA));
    }

    @Test
    public void serviceIsMergedIntoTheSaleAndSetDateSetsThePinpadClock() throws Exception {
        Bundle sale = run(MirivoPayTransaction.builder(3).setAmount(10.00).setService(2.00).setReference("R".repeat(128))).last();
        Map<Integer, BerTlv> tags = tlv(sale.getByteArray(EXTRA_TRANSACTION_DATA));
        // The service amount is folded into the sale: 10.00 plus 2.00 gives 12.00, stored as 1200,
        // and 0xDF10 reads 1.
        assertEquals(1200, tags.get(0x81).getValueInt());
        assertEquals(1, tags.get(0xDF10).getValueInt());

        Calendar date = Calendar.getInstance();
        date.set(2030, Calendar.MARCH, 4, 5, 6, 7);
        Results setDate = run(MirivoPayTransaction.builder(193).setDate(date));
        assertEquals(STATUS_COMPLETED, (int) setDate.codes.get(setDate.codes.size() - 1));
        try {
            // Tag 0x9A of the next purchase shows the set calendar's two-digit year, month and day
            // as hex digits; Calendar.MARCH counts from 0 yet appears as 03.
            assertEquals("300304", tlv(purchase(1.00).getByteArray(EXTRA_TRANSACTION_DATA)).get(0x9A).getValueHexString());
        } finally {
            // Setting the clock back to now runs even if the check fails, so the pinpad is not
            // left on the set future date.
            run(MirivoPayTransaction.builder(193).setDate(Calendar.getInstance()));
        }
    }

    @Test
    public void deviceInformation() throws Exception {
        Bundle info = run(MirivoPayTransaction.builder(195)).last();
        assertNotNull(info.getString("model"));
        assertNotNull(info.getString("serialNumber"));
        assertEquals(8, info.getString("terminalID").length());
        assertEquals("1", info.getString("menuType"));
    }

    @Test
    public void busyPinpadIsConnectionError() throws Exception {
        PinpadManager manager = PinpadManager.getInstance(app);
        manager.turnOn();
        // The test opens the pinpad socket itself and keeps it open, so the service cannot get its
        // own connection.
        PinpadSocket socket = manager.openPinpad();
        try {
            Bundle error = run(MirivoPayTransaction.builder(1).setAmount(5.00)).last();
            assertEquals(ERROR_CONNECTION_FAILED, error.getInt(EXTRA_ERROR_CODE));
        } finally {
            socket.close();
        }
    }

    @Test
    public void serviceTypeEndsWhenThePinpadDisconnectsBeforeTheWait() throws Exception {
        Results results = new Results();
        MirivoPayTransaction.builder(194).build().startService(app, results);
        // The service is created separately from being started, so the hook below reads fields
        // from the same instance that runs.
        ServiceController<MirivoPayService> controller =
                Robolectric.buildService(MirivoPayService.class, shadowOf(app).getNextStartedService()).create();
        MirivoPayService service = controller.get();
        PrintStream log = ShadowLog.stream;
        // the pinpad drops the line between the ping and the wait
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Every other log line is dropped; on the one ending in Start transaction 194 the
                // hook closes the service's pinpadSocket and yields until its
                // mTransactionCompleted flag is true before the logging call returns.
                if (!line.endsWith("Start transaction 194")) return;
                ((PinpadSocket) ReflectionHelpers.getField(service, "pinpadSocket")).close();
                while (!(boolean) ReflectionHelpers.getField(service, "mTransactionCompleted")) Thread.yield();
            }
        };
        try {
            controller.startCommand(0, 1);
            assertTrue(results.done.await(30, TimeUnit.SECONDS));
        } finally {
            // Restoring the stream in finally keeps later tests from logging into the discarding
            // stream.
            ShadowLog.stream = log;
        }
        assertEquals(ERROR_CONNECTION_FAILED, results.last().getInt(EXTRA_ERROR_CODE));
    }

    @Test
    public void voidNeedsAnApprovedNotVoidedOriginal() throws Exception {
        Bundle sale = purchase(4.00);
        MirivoPayTransaction.Builder unknown = MirivoPayTransaction.builder(7).setAmount(4.00)
                .setReferenceNumber("000000000000").setAuthorizationCode(sale.getString(EXTRA_TRANSACTION_AUTHORIZATION_CODE));
        // A reference no sale has, paired with a genuine authorization code, is declined with
        // error code 2.
        Bundle declined = run(unknown).last();
        assertEquals(TRANSACTION_RESULT_DECLINED, declined.getInt(EXTRA_TRANSACTION_RESULT_CODE));
        assertEquals(2, declined.getInt(EXTRA_TRANSACTION_ERROR_CODE));

        // Voids the real sale twice: the first void is approved, and the second is declined
        // because the original is already voided.
        for (int expected : new int[]{TRANSACTION_RESULT_APPROVED, TRANSACTION_RESULT_DECLINED}) {
            Bundle result = run(MirivoPayTransaction.builder(7).setAmount(4.00)
                    .setReferenceNumber(sale.getString(EXTRA_TRANSACTION_REFERENCE_NUMBER))
                    .setAuthorizationCode(sale.getString(EXTRA_TRANSACTION_AUTHORIZATION_CODE))).last();
            assertEquals(expected, result.getInt(EXTRA_TRANSACTION_RESULT_CODE));
        }
    }
}
