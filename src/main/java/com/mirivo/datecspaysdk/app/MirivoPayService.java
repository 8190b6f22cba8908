/*
 * Runs one pinpad request for each queued intent on the IntentService worker thread and reports
 * progress and results to the caller's ResultReceiver. onHandleIntent builds a
 * MirivoPayTransaction from the intent extras and sends STATUS_STARTED. processTransaction then
 * opens the pinpad socket and dispatches by transaction type. The handler finishes with
 * STATUS_COMPLETED and the filled bundle, or with STATUS_ERROR and a code chosen by the exception
 * caught. Report and search types pull records one at a time until the pinpad signals the end.
 * Payment types are encoded by TransactionHelper as a TLV stream and started on the pinpad; the
 * worker thread then waits on mTransactionLocker until a listener marks the transaction done or
 * the pinpad idle time reaches MAX_TRANSACTION_TIME.
 */
package com.mirivo.datecspaysdk.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.pinpad.PinpadManager;
import com.android.pinpad.PinpadSocket;
import com.mirivo.datecspaysdk.Pinpad;
import com.mirivo.datecspaysdk.PinpadConnectionListener;
import com.mirivo.datecspaysdk.PinpadException;
import com.mirivo.datecspaysdk.PinpadInfo;
import com.mirivo.datecspaysdk.PinpadTransactionListener;
import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.pinpad.MirivoPayReceipt;
import com.mirivo.datecspaysdk.tlv.BerTlv;
import com.mirivo.datecspaysdk.tlv.Tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MirivoPayService extends IntentService implements MirivoPayTags {

    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "MirivoPayService";

    /**
     * Sent as the resultCode of ResultReceiver.send. STATUS_STARTED comes first, then any
     * UI_UPDATE or REPORT_RECORD messages, then a final COMPLETED or ERROR.
     */
    public static final int STATUS_STARTED = 0;
    public static final int STATUS_COMPLETED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_REPORT_RECORD = 3;
    public static final int STATUS_UI_UPDATE = 4;

    /**
     * Keys of the request intent's extras. Only EXTRA_RECEIVER is read here; the whole extras
     * bundle goes to MirivoPayTransaction.builder.
     */
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_TRANSACTION_SERVICE = "transaction_service";
    public static final String EXTRA_TRANSACTION_TYPE = "transaction_type";
    public static final String EXTRA_TRANSACTION_AMOUNT = "transaction_amount";
    public static final String EXTRA_TRANSACTION_AMOUNT_OTHER = "transaction_amount_other";
    public static final String EXTRA_TRANSACTION_RECEIPT_TO_SEARCH = "transaction_rec_to_search";
    public static final String EXTRA_TRANSACTION_DATE = "transaction_date";
    public static final String EXTRA_TRANSACTION_TAGS = "transaction_tags";
    public static final String EXTRA_TRANSACTION_DATA = "transaction_data";

    /**
     * Result bundle key that parseResponse fills from tag 57094.
     */
    public static final String EXTRA_TRANSACTION_ERROR_CODE = "transaction_error_code";

    public static final String EXTRA_TRANSACTION_REFERENCE_CODE = "transaction_reference_code";
    /**
     * parseResponse fills REFERENCE_NUMBER, AUTHORIZATION_CODE, RESULT_CODE and HOST_CODE from
     * tags 57095, 57096, 57093 and 57097.
     */
    public static final String EXTRA_TRANSACTION_REFERENCE_NUMBER = "transaction_reference_number";
    public static final String EXTRA_TRANSACTION_AUTHORIZATION_CODE = "transaction_authorization_code";
    public static final String EXTRA_TRANSACTION_RESULT_CODE = "transaction_result";
    public static final String EXTRA_TRANSACTION_HOST_CODE = "transaction_host_code";

    /**
     * Keys of the STATUS_ERROR bundle. EXTRA_PINPAD_ERROR_CODE is set only when a PinpadException
     * is caught. EMV2_UI_MESSAGE is the key of the STATUS_UI_UPDATE text.
     */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_PINPAD_ERROR_CODE = "pinpad_error_code";
    public static final String EMV2_UI_MESSAGE = "emv2_ui_message_id";
    /**
     * Values stored under EXTRA_ERROR_CODE, picked in onHandleIntent by the type of exception
     * caught.
     */
    public static final int ERROR_GENERAL = 1;
    public static final int ERROR_INVALID_DATA = 2;
    public static final int ERROR_CONNECTION_FAILED = 3;
    public static final int ERROR_PINPAD_FAILED = 4;

    public static final int TRANSACTION_RESULT_APPROVED = 0;
    public static final int TRANSACTION_RESULT_DECLINED = 1;
    public static final int TRANSACTION_RESULT_ERROR = 2;

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes. It is static and not final, so every service
     * instance shares it. processGenericTransaction compares it with pinpad.getIdleTime().
     */
    public static int MAX_TRANSACTION_TIME = 3 * 60 * 1000; // milliseconds

    /**
     * Returns the maximum transaction time in milliseconds.
     *
     * @return the maximum transaction time in milliseconds.
     */
    public static int getMaxTransactionTime() {
        return MAX_TRANSACTION_TIME;
    }

    /**
     * Sets new the maximum transaction time in milliseconds.
     *
     * @param maxTransactionTime is the maximum transaction time in milliseconds.
     */
    public static void setMaxTransactionTime(int maxTransactionTime) {
        // The wait loop reads the field on each pass, so a new value also applies to a transaction
        // that is already waiting.
        MAX_TRANSACTION_TIME = maxTransactionTime;
    }

    /**
     * Set from each intent before anything is sent. The listeners and the process methods send
     * through this field, so their messages reach the receiver of the intent being handled.
     */
    private ResultReceiver mReceiver;
    /**
     * Set true by onTransactionComplete or onDisconnect and reset at the start of each intent. It
     * ends the waits in processGenericTransaction and in the SERVICE case.
     */
    private boolean mTransactionCompleted = false;
    /**
     * Monitor shared by the listener callbacks, which notify it, and the worker thread, which
     * waits on it. It also guards writes to the result stream.
     */
    private final Object mTransactionLocker = new Object();

    /**
     * Kept in a field so that onDestroy can close it as well as the finally block in
     * processTransaction.
     */
    private Pinpad pinpad;
    private PinpadSocket pinpadSocket;

    /**
     * IntentService takes a name for its worker thread; the class name is used here.
     */
    public MirivoPayService() {
        super(MirivoPayService.class.getName());
    }

    /**
     * Handles one intent at a time on the worker thread. IllegalArgumentException maps to
     * ERROR_INVALID_DATA, and PinpadException maps to ERROR_PINPAD_FAILED with its own pinpad
     * code. IOException maps to ERROR_CONNECTION_FAILED and any other exception to ERROR_GENERAL.
     * The PinpadException handler sits before the broader ones so a pinpad error keeps its code.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle transactionBundle = intent.getExtras();
        // Filled by the process methods and by UI updates; this is the bundle sent with
        // STATUS_COMPLETED.
        Bundle receiptBundle = new Bundle();

        Log.d(TAG, "Start service with bundle " + transactionBundle);

        mReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        // Reset so that a flag left true by the previous intent does not end this intent's wait at
        // once.
        mTransactionCompleted = false;

        try {
            mReceiver.send(STATUS_STARTED, Bundle.EMPTY);

            MirivoPayTransaction transaction = MirivoPayTransaction.builder(transactionBundle).build();
            processTransaction(transaction, receiptBundle);

            mReceiver.send(STATUS_COMPLETED, receiptBundle);
        } catch (IllegalArgumentException iae) {
            // Also reached when TransactionHelper.startTransaction rejects a transaction type it
            // has no pinpad code for.
            Log.e(TAG, "Invalid data", iae);

            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_ERROR_CODE, ERROR_INVALID_DATA);
            bundle.putString(EXTRA_ERROR_MESSAGE, iae.getMessage());
            mReceiver.send(STATUS_ERROR, bundle);
        } catch (PinpadException pinpadException) {
            Log.e(TAG, "Pinpad error", pinpadException);

            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_ERROR_CODE, ERROR_PINPAD_FAILED);
            bundle.putString(EXTRA_ERROR_MESSAGE, pinpadException.getMessage());
            // The pinpad's own code, kept apart from the EXTRA_ERROR_CODE category.
            bundle.putInt(EXTRA_PINPAD_ERROR_CODE, pinpadException.getErrorCode());
            mReceiver.send(STATUS_ERROR, bundle);
        } catch (IOException ioe) {
            Log.e(TAG, "I/O error", ioe);

            // Also reached for the "Connection is closed" exceptions from
            // processGenericTransaction and the SERVICE case, and when the socket cannot be
            // opened.
            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_ERROR_CODE, ERROR_CONNECTION_FAILED);
            bundle.putString(EXTRA_ERROR_MESSAGE, ioe.getMessage());
            mReceiver.send(STATUS_ERROR, bundle);
        } catch (Exception e) {
            Log.e(TAG, "General error", e);

            Bundle bundle = new Bundle();
            bundle.putInt(EXTRA_ERROR_CODE, ERROR_GENERAL);
            bundle.putString(EXTRA_ERROR_MESSAGE, e.getMessage());
            mReceiver.send(STATUS_ERROR, bundle);
        }
        // IntentService stops the service itself once no intent is left in its queue.
        Log.d(TAG, "Stop service");
    }

    /**
     * Closes the Pinpad object left in the field by the last intent. processTransaction's finally
     * has already called close on it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pinpad != null) {
            pinpad.close();
        }
    }

    /**
     * Opens the socket and registers all listeners before ping, so callbacks that come during any
     * later step are seen. It then dispatches by type and writes results into the given bundle.
     * The finally block closes the pinpad whether the dispatch succeeds or throws.
     */
    private void processTransaction(MirivoPayTransaction transaction, Bundle bundle) throws IOException {
        Log.d(TAG, "Establish connection with pinpad");

        PinpadManager pinpadManager = PinpadManager.getInstance(getApplicationContext());
        // openPinpad is tried a second time if the first call returns null. A second null ends in
        // IOException, which reaches the caller as ERROR_CONNECTION_FAILED.
        pinpadManager.turnOn();
        pinpadSocket = pinpadManager.openPinpad();
        if (pinpadSocket == null){
            pinpadSocket = pinpadManager.openPinpad();
        }

        if (pinpadSocket == null) {
            Log.e(TAG, "Failed to open pinpad_info socket");
            throw new IOException("Failed to open pinpad_info socket");
        }

        InputStream inputStream = pinpadSocket.getInputStream();
        OutputStream outputStream = pinpadSocket.getOutputStream();

        try {
            // The streams belong to the socket; Pinpad reads and writes the device through them.
            pinpad = new Pinpad(inputStream, outputStream);
            // Written only by onTransactionComplete and by readTags. processGenericTransaction
            // treats an empty stream as a closed connection.
            final ByteArrayOutputStream transactionResultStream = new ByteArrayOutputStream(); // Byte buffer of the transaction response

            // A disconnect ends the wait the same way a completion does, but it leaves the result
            // stream empty.
            pinpad.setConnectionListener(new PinpadConnectionListener() {
                @Override
                public void onDisconnect() {
                    System.out.println("onDisconnect");
                    // Setting the flag and notifying under the lock wakes the waiting worker
                    // thread so it rechecks the flag.
                    synchronized (mTransactionLocker) {
                        mTransactionCompleted = true;
                        mTransactionLocker.notify();
                    }
                }
            });

            pinpad.setEmv2Listener(new Pinpad.Emv2Listener() {
                // Maps messageId to a string resource. 0xff gives "N/A", and any unlisted id gives
                // "N/A " plus the id in decimal, so 0x22 gives "N/A 34".
                public void onUpdateUserInterface(int messageId, int arg1, int arg2) {
                    Log.d(TAG, "Update user interface");
                    try {
                        Context context = getApplicationContext();

                        String lcdMessage;
                        switch (messageId) {
                            case 0x00:
                                lcdMessage = context.getString(R.string.EV_NOT_WORKING);
                                break;
                            case 0x03:
                                lcdMessage = context.getString(R.string.EV_APPROVED);
                                break;
                            case 0x07:
                                lcdMessage = context.getString(R.string.EV_DECLINED);
                                break;
                            case 0x09:
                                lcdMessage = context.getString(R.string.EV_PLEASE_ENTER_PIN);
                                break;
                            case 0x0f:
                                lcdMessage = context.getString(R.string.EV_ERROR_PROCESSING);
                                break;
                            case 0x10:
                                lcdMessage = context.getString(R.string.EV_REMOVE_CARD);
                                break;
                            case 0x14:
                                lcdMessage = context.getString(R.string.EV_IDLE);
                                break;
                            case 0x15:
                                lcdMessage = context.getString(R.string.EV_PRESENT_CARD);
                                break;
                            case 0x16:
                                lcdMessage = context.getString(R.string.EV_PROCESSING);
                                break;
                            case 0x17:
                                lcdMessage = context.getString(R.string.EV_CARD_READ_OK_REMOVE);
                                break;
                            case 0x18:
                                lcdMessage = context.getString(R.string.TRY_OTHER_INTERFACE);
                                break;
                            case 0x19:
                                lcdMessage = context.getString(R.string.EV_CARD_COLLISION);
                                break;
                            case 0x1a:
                                lcdMessage = context.getString(R.string.EV_SIGN_APPROVED);
                                break;
                            case 0x1b:
                                lcdMessage = context.getString(R.string.EV_ONLINE_AUTHORISATION);
                                break;
                            case 0x1c:
                                lcdMessage = context.getString(R.string.EV_TRY_OTHER_CARD);
                                break;
                            case 0x1d:
                                lcdMessage = context.getString(R.string.EV_INSERT_CARD);
                                break;
                            case 0x1e:
                                lcdMessage = context.getString(R.string.EV_CLEAR_DISPLAY);
                                break;
                            case 0x21:
                                lcdMessage = context.getString(R.string.EV_PRESENT_CARD_AGAIN);
                                break;
                            case 0x20:
                                lcdMessage = context.getString(R.string.EV_SEE_PHONE);
                                break;
                            case 0xff:
                                lcdMessage = "N/A";
                                break;
                            default:
                                lcdMessage = "N/A " + messageId;
                                break;
                        }

                        Log.d(TAG, "  Message: " + lcdMessage);

                        // The stored text is the decimal id, a colon and the message, so messageId
                        // 0x09 gives "9: " followed by the EV_PLEASE_ENTER_PIN string. This is the
                        // bundle later sent with STATUS_COMPLETED, so it still holds the last UI
                        // message under EMV2_UI_MESSAGE.
                        bundle.putString(EMV2_UI_MESSAGE, messageId + ": " + lcdMessage);
                        mReceiver.send(STATUS_UI_UPDATE, bundle);
                    } catch (Exception e) {
                        // Exceptions are only printed, so a failed lookup or send never propagates
                        // into the pinpad's callback caller.
                        e.printStackTrace();
                    }
                }

                // The remaining callbacks only log and send nothing back to the pinpad.
                @Override
                public void onTransactionFinish(byte[] data) {
                    Log.d(TAG, "Transaction finish");
                }

                @Override
                public void onApplicationSelection(byte[] data) {
                    Log.d(TAG, "Application selection");
                }

                @Override
                public void onDCCRequest(byte[] data) {
                    Log.d(TAG, "DCC request");
                }

                @Override
                public void onPinRequest(byte[] data) {
                    Log.d(TAG, "PIN request");
                }

                @Override
                public void onOnlineAuthorisationRequest(byte[] data) {
                    Log.d(TAG, "Authorisation Request");
                }
            });

            pinpad.setTransactionListener(new PinpadTransactionListener() {
                @Override
                public void onTransactionComplete(byte[] data) {
                    System.out.println("onTransactionComplete: "+data.length);
                    synchronized (mTransactionLocker) {
                        // The write and the flag change happen under the same lock, so the worker
                        // thread sees the data once it sees the flag. A failed write is only
                        // printed and the flag is still set, which leaves the stream empty.
                        try {
                            transactionResultStream.write(data);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        mTransactionCompleted = true;
                        mTransactionLocker.notify();
                    }
                }
            });

            Log.d(TAG, "Ping device");
            // A failed ping throws before any transaction is started or any result is written.
            pinpad.ping();
            Log.d(TAG, "Start transaction " + transaction.getTransactionType());

            // Types not listed here go to processGenericTransaction. There startTransaction
            // accepts a fixed set of payment types and throws IllegalArgumentException for the
            // rest.
            switch (transaction.getTransactionType()) {
                case MirivoPayTransaction.TRANSACTION_TYPE_REPORT: {
                    processReportTransaction(pinpad, transaction);
                    break;
                }

                case MirivoPayTransaction.TRANSACTION_TYPE_SEARCH_RECEIPT: {
                    processSearchReceipt(pinpad, transaction, bundle);
                    break;
                }

                // This type never completes normally. It waits with no timeout until a listener
                // sets mTransactionCompleted, then always ends as ERROR_CONNECTION_FAILED. A
                // transaction completion ends it as well as a disconnect, also one that came first.
                case MirivoPayTransaction.TRANSACTION_TYPE_SERVICE: {
                    // Wait until the connection is dropped, then report it as closed
                    synchronized (mTransactionLocker) {
                        try {
                            while (!mTransactionCompleted) mTransactionLocker.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closed here before the throw; the finally block closes it again.
                    pinpad.close();
                    throw new IOException("Connection is closed");
                }

                case MirivoPayTransaction.TRANSACTION_TYPE_DEVICE_INFORMATION: {
                    processDeviceInformationTransaction(pinpad, bundle);
                    break;
                }

                case MirivoPayTransaction.TRANSACTION_TYPE_SET_DATE: {
                    // The Calendar from the transaction goes straight to setRTC. No result data is
                    // added to the bundle.
                    Calendar calendar = transaction.getDate();
                    pinpad.setRTC(calendar);
                    break;
                }

                case MirivoPayTransaction.TRANSACTION_TYPE_END_DAY: {
                    // END_DAY first streams the report records as STATUS_REPORT_RECORD messages.
                    // It then runs as a generic transaction, which startTransaction sends with
                    // pinpad code 10.
                    processReportTransaction(pinpad, transaction);
                    processGenericTransaction(pinpad, transaction, transactionResultStream, bundle);
                    break;
                }

                default: {
                    processGenericTransaction(pinpad, transaction, transactionResultStream, bundle);
                }
            }
        } finally {
            if (pinpad != null) {
                pinpad.close();
            }
        }
    }

    /**
     * Sends each report record to the receiver in its own bundle, under EXTRA_TRANSACTION_DATA. A
     * null tag list is sent as an empty array. The loop exits only through an exception: error
     * code 8 returns normally, while any other PinpadException or IOException propagates to
     * onHandleIntent.
     */
    private void processReportTransaction(Pinpad pinpad, MirivoPayTransaction transaction) throws IOException {
        byte[] tags = transaction.getTags();

        if (tags == null) {
            tags = new byte[0];
        }

        try {
            boolean once = true;
            for (;;) {
                // once is true only on the first request and false on every later one.
                byte[] buffer = pinpad.getReportTags(once, tags);

                Bundle receiptBundle = new Bundle();
                receiptBundle.putByteArray(EXTRA_TRANSACTION_DATA, buffer);
                mReceiver.send(STATUS_REPORT_RECORD, receiptBundle);

                once = false;
            }
        } catch (PinpadException pe) {
            // Error code 8 marks the end of the records
            if (pe.getErrorCode() != 8) {
                throw pe;
            }
        }
    }

    /**
     * Walks the report records like processReportTransaction, but sends none of them. It stops at
     * the first record whose receipt number equals getReceiptToSearch and stores that record's raw
     * bytes. If no record matches, the loop ends at error code 8 with no EXTRA_TRANSACTION_DATA in
     * the bundle, and onHandleIntent still sends STATUS_COMPLETED.
     */
    private void processSearchReceipt(Pinpad pinpad, MirivoPayTransaction transaction, Bundle bundle) throws IOException {
        byte[] tags = transaction.getTags();

        if (tags == null) {
            tags = new byte[0];
        }

        try {
            boolean once = true;
            for (;;) {
                byte[] buffer = pinpad.getReportTags(once, tags);
                ByteBuffer bb = ByteBuffer.wrap(buffer);

                // The whole buffer is parsed as consecutive TLVs keyed by tag number, so a
                // repeated tag keeps its last occurrence.
                Map<Integer, BerTlv> map = new HashMap<>();
                while (bb.hasRemaining()) {
                    BerTlv tlv = BerTlv.create(bb);
                    map.put(tlv.getTag().toIntValue(), tlv);
                }

                // Receipt number tag
                if (map.containsKey(40769)) {
                    BerTlv tlv = map.get(40769);
                    // bcdToString turns the BCD value into text, which is parsed as a decimal int.
                    // Leading zeros therefore do not affect the comparison.
                    int number = Integer.parseInt(MirivoPayReceipt.bcdToString(tlv.getValue()));

                    if (number == transaction.getReceiptToSearch().intValue()) {
                        bundle.putByteArray(EXTRA_TRANSACTION_DATA, buffer);
                        break;
                    }
                }

                once = false;
            }
        } catch (PinpadException pe) {
            // Error code 8 marks the end of the records
            if (pe.getErrorCode() != 8) {
                throw pe;
            }
        }
    }

    /**
     * Starts a payment-type transaction and blocks until it completes, the pinpad disconnects or
     * the idle limit is reached. It then copies the parsed response fields and the raw bytes into
     * the bundle.
     */
    private void processGenericTransaction(Pinpad pinpad, MirivoPayTransaction transaction, ByteArrayOutputStream transactionResultStream, Bundle bundle) throws IOException {
        TransactionHelper.startTransaction(pinpad, transaction);

        // Each wait lasts at most one second, and a notify ends it sooner. The loop exits once the
        // flag is set or getIdleTime reaches MAX_TRANSACTION_TIME, which is 180000 ms by default.
        while (!mTransactionCompleted && pinpad.getIdleTime() < MAX_TRANSACTION_TIME) {
            synchronized (mTransactionLocker) {
                try {
                    mTransactionLocker.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty stream means no completion data arrived: after a timeout, a disconnect or a
        // failed write. All three are reported as "Connection is closed".
        if (transactionResultStream.size() <= 0) {
            throw new IOException("Connection is closed");
        }

        byte[] tags = transaction.getTags();
        if (tags != null) {
            // readTags appends the requested tags after the completion data, so parseResponse and
            // EXTRA_TRANSACTION_DATA see both.
            pinpad.readTags(tags, transactionResultStream);
        }

        byte[] buffer = transactionResultStream.toByteArray();
        TransactionHelper.parseResponse(buffer, bundle);
        bundle.putByteArray(EXTRA_TRANSACTION_DATA, buffer);
        try {
            // A close failure is only printed, so the filled bundle is still sent with
            // STATUS_COMPLETED.
            pinpad.closeTransaction();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies five PinpadInfo fields under literal keys rather than the EXTRA_ constants. menuType
     * is stored as its String.valueOf text.
     */
    private void processDeviceInformationTransaction(Pinpad pinpad, Bundle bundle) throws IOException {
        PinpadInfo info = pinpad.getPinpadInfo();
        bundle.putString("model",info.model);
        bundle.putString("serialNumber", info.serialNumber);
        bundle.putString("version", info.version);
        bundle.putString("terminalID", info.terminalID);
        bundle.putString("menuType", String.valueOf(info.menuType));
    }

    /**
     * Static helpers that encode a request as concatenated BER-TLVs and decode the response tags.
     * They hold no state.
     */
    private static class TransactionHelper {

        /**
         * Wraps the value in a single TLV with the given tag number and returns its encoded bytes.
         */
        private static byte[] buildTag(int tag, byte[] value) {
            Tag tagObject = new Tag(tag);
            BerTlv tlv = BerTlv.create(tagObject, value);
            return tlv.toByteArray();
        }

        private static byte[] buildTag(int tag, String value) {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            return buildTag(tag, value.getBytes());
        }

        /**
         * Big-endian four-byte value under tag 129; 1500 gives 00 00 05 DC. buildAmountOther and
         * buildService use the same layout under tags 40708 and 57187. Negative ints keep their
         * two's-complement bytes.
         */
        private static byte[] buildAmount(int amount) {
            byte[] value = new byte[4];
            value[0] = (byte) (amount >> 24);
            value[1] = (byte) (amount >> 16);
            value[2] = (byte) (amount >> 8);
            value[3] = (byte) (amount);
            return buildTag(129, value);
        }

        private static byte[] buildAmountOther(int amount) {
            byte[] value = new byte[4];
            value[0] = (byte) (amount >> 24);
            value[1] = (byte) (amount >> 16);
            value[2] = (byte) (amount >> 8);
            value[3] = (byte) (amount);
            return buildTag(40708, value);
        }

        private static byte[] buildService(int service) {
            byte[] value = new byte[4];
            value[0] = (byte) (service >> 24);
            value[1] = (byte) (service >> 16);
            value[2] = (byte) (service >> 8);
            value[3] = (byte) (service);
            return buildTag(57187, value);
        }

        /**
         * Three packed-BCD bytes: the last two digits of the year, the month and the day. Calendar
         * months start at zero, hence the + 1, so month index 10 becomes 0x11. A year ending in 47
         * gives 0x47, and day 7 gives 0x07. The += works because the array starts zeroed.
         */
        private static byte[] buildDate(Calendar calendar) {
            byte[] value = new byte[3];
            value[0] += (byte) ((calendar.get(Calendar.YEAR) / 10 % 10) << 4);
            value[0] += (byte) (calendar.get(Calendar.YEAR) % 10);

            value[1] += (byte) (((calendar.get(Calendar.MONTH) + 1) / 10 % 10) << 4);
            value[1] += (byte) ((calendar.get(Calendar.MONTH) + 1) % 10);

            value[2] += (byte) ((calendar.get(Calendar.DAY_OF_MONTH) / 10 % 10) << 4);
            value[2] += (byte) (calendar.get(Calendar.DAY_OF_MONTH) % 10);
            return buildTag(154, value);
        }

        /**
         * Same packing for hours, minutes and seconds on the 24-hour clock, under tag 40737.
         * 09:05:37 gives 0x09 0x05 0x37.
         */
        private static byte[] buildTime(Calendar calendar) {
            byte[] value = new byte[3];
            value[0] += (byte) ((calendar.get(Calendar.HOUR_OF_DAY) / 10 % 10) << 4);
            value[0] += (byte) (calendar.get(Calendar.HOUR_OF_DAY) % 10);

            value[1] += (byte) ((calendar.get(Calendar.MINUTE) / 10 % 10) << 4);
            value[1] += (byte) (calendar.get(Calendar.MINUTE) % 10);

            value[2] += (byte) ((calendar.get(Calendar.SECOND) / 10 % 10) << 4);
            value[2] += (byte) (calendar.get(Calendar.SECOND) % 10);
            return buildTag(40737, value);
        }

        /**
         * The three string tags: reference code under 57091, RRN under 57089 and authorization
         * code under 57090.
         */
        private static byte[] buildReference(String value) {
            return buildTag(57091, value);
        }

        private static byte[] buildReferenceNumber(String value) {
            return buildTag(57089, value);
        }

        private static byte[] buildAuthorizationCode(String value) {
            return buildTag(57090, value);
        }

        /**
         * Date and time always come first and are read from one Calendar.getInstance, so both
         * describe the same instant. The optional tags follow in a fixed order, each only when
         * non-null. A purchase with only an amount gives date, time, amount.
         */
        private static byte[] buildData(MirivoPayTransaction transaction) throws IOException {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            Calendar calendar = Calendar.getInstance();
            result.write(buildDate(calendar));
            result.write(buildTime(calendar));

            Integer amount = transaction.getAmount();
            if (amount != null) {
                result.write(buildAmount(amount));
            }

            Integer amountOther = transaction.getAmountOther();
            if (amountOther != null) {
                result.write(buildAmountOther(amountOther));
            }

            Integer service = transaction.getService();
            if (service != null) {
                result.write(buildService(service));
            }

            String referenceCode = transaction.getReferenceCode();
            if (referenceCode != null) {
                result.write(buildReference(referenceCode));
            }

            String referenceNumber = transaction.getRRN();
            if (referenceNumber != null) {
                result.write(buildReferenceNumber(referenceNumber));
            }

            String authorizationCode = transaction.getAuthorizationCode();
            if (authorizationCode != null) {
                result.write(buildAuthorizationCode(authorizationCode));
            }
            return result.toByteArray();
        }

        /**
         * Maps the transaction type to the numeric code Pinpad.startTransaction takes and only
         * starts the transaction. The caller does the waiting. Any type without a case throws
         * IllegalArgumentException, which onHandleIntent reports as ERROR_INVALID_DATA.
         */
        public static void startTransaction(Pinpad pinpad, MirivoPayTransaction transaction) throws IOException {
            byte[] tlv = buildData(transaction);

            switch (transaction.getTransactionType()) {
                case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE:
                    pinpad.startTransaction(1, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CASHBACK:
                    pinpad.startTransaction(2, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_REFERENCE:
                    // Sent to the pinpad as a regular sale with the merged amount
                    tlv = fixPurchaseWithService(tlv);
                    pinpad.startTransaction(1, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_CASH_ADVANCE:
                    pinpad.startTransaction(4, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_AUTHORIZATION:
                    pinpad.startTransaction(5, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CODE:
                    pinpad.startTransaction(6, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_VOID_PURCHASE:
                    pinpad.startTransaction(7, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_VOID_CASH_ADVANCE:
                    pinpad.startTransaction(8, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_VOID_AUTHORIZATION:
                    pinpad.startTransaction(9, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_END_DAY:
                    pinpad.startTransaction(10, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_TEST_CONNECTION:
                    pinpad.startTransaction(14, tlv);
                    break;
                case MirivoPayTransaction.TRANSACTION_TYPE_TMS_UPDATE:
                    pinpad.startTransaction(15, tlv);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid transaction type");
            }
        }

        /**
         * Parses a transaction server response {@link Tag} and copies the transaction response values in a supplied bundle.
         *
         * @param buffer a buffer containing the tags returned by the transaction server.
         * @param bundle a supplied bundle where the information can be copied.
         */
        public static void parseResponse(byte[] buffer, Bundle bundle) {
            // The buffer must consist entirely of TLVs. A value is stored only if its key is not
            // yet present, so the first occurrence wins. A value from the completion data
            // therefore beats the same tag appended later by readTags.
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            while (bb.hasRemaining()) {
                BerTlv tlv = BerTlv.create(bb);
                if (tlv.getTag().toIntValue() == 57093) {
                    if (!bundle.containsKey(EXTRA_TRANSACTION_RESULT_CODE)) {
                        bundle.putInt(EXTRA_TRANSACTION_RESULT_CODE, tlv.getValueInt());
                    }
                } else if (tlv.getTag().toIntValue() == 57094) {
                    if (!bundle.containsKey(EXTRA_TRANSACTION_ERROR_CODE)) {
                        bundle.putInt(EXTRA_TRANSACTION_ERROR_CODE, tlv.getValueInt());
                    }
                } else if (tlv.getTag().toIntValue() == 57095) {
                    if (!bundle.containsKey(EXTRA_TRANSACTION_REFERENCE_NUMBER)) {
                        bundle.putString(EXTRA_TRANSACTION_REFERENCE_NUMBER, tlv.getValueString());
                    }
                } else if (tlv.getTag().toIntValue() == 57096) {
                    if (!bundle.containsKey(EXTRA_TRANSACTION_AUTHORIZATION_CODE)) {
                        bundle.putString(EXTRA_TRANSACTION_AUTHORIZATION_CODE, tlv.getValueString());
                    }
                } else if (tlv.getTag().toIntValue() == 57097) {
                    if (!bundle.containsKey(EXTRA_TRANSACTION_HOST_CODE)) {
                        // The value's hex text is read as a hexadecimal number, so text "1A" gives
                        // 26.
                        bundle.putInt(EXTRA_TRANSACTION_HOST_CODE, Integer.decode("0x" + tlv.getValueHexString()));
                    }
                }
            }
        }

        /**
         * Fixes a purchase with service transaction.
         * <p/>
         * Drops the amount tags and appends a single amount tag holding the sum of the amount and service values.
         *
         * @param buffer a buffer containing the purchase with service tags.
         */
        private static byte[] fixPurchaseWithService(byte[] buffer) {
            // Adds up every amount tag (129) and service tag (57187). It drops the amount tags,
            // keeps the service tag and all other tags in their order, and appends one amount tag
            // with the sum at the end. Amount 1000 with service 250 yields a final amount of 1250.
            // With neither tag present, an amount of 0 is appended.
            int amount = 0;
            List<BerTlv> list = new ArrayList<BerTlv>();
            ByteBuffer bb = ByteBuffer.wrap(buffer);
            while (bb.hasRemaining()) {
                BerTlv tlv = BerTlv.create(bb);
                int tag = tlv.getTag().toIntValue();
                if (tag == 129) {
                    amount += tlv.getValueInt();
                } else if (tag == 57187) {
                    amount += tlv.getValueInt();
                    list.add(tlv);
                } else {
                    list.add(tlv);
                }
            }

            byte[] value = new byte[4];
            value[0] = (byte) (amount >> 24);
            value[1] = (byte) (amount >> 16);
            value[2] = (byte) (amount >> 8);
            value[3] = (byte) (amount);

            list.add(new BerTlv(129, value));
            return BerTlv.listToByteArray(list);
        }
    }
}
