/*
 * Turns the results of one MirivoPayService request into user-facing text. The constructor
 * snapshots the static report settings, so they must be set before the receiver is built. Report
 * records then pile up in the totals and in per-record lines until STATUS_COMPLETED picks either
 * the report or the transaction outcome. parse splits record bytes into a map keyed by tag number,
 * and describe and showCompleted read their fields from that map. An approved result that carries
 * a reference number is also stored in MirivoPayReceipt.
 */
package com.mirivo.datecspaysdk.pinpad;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirivo.datecspaysdk.Pinpad;
import com.mirivo.datecspaysdk.R;
import com.mirivo.datecspaysdk.app.MirivoPayService;
import com.mirivo.datecspaysdk.app.MirivoPayTags;
import com.mirivo.datecspaysdk.app.MirivoPayTransaction;
import com.mirivo.datecspaysdk.app.Translate;
import com.mirivo.datecspaysdk.tlv.BerTlv;
import com.mirivo.datecspaysdk.tlv.Tag;
import com.mirivo.pinpaddemo.ui.main.ReportData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the pinpad screens' MirivoPayService results to the user: UI messages as toasts, the
 * outcome or the report in a dialog. Results may arrive on the service's thread, so the UI work is
 * posted to the main looper.
 */
public class TransactionResultReceiver extends ResultReceiver {

    /**
     * This is the only value and marks a report run. A receiver built with a null type treats
     * completion as an ordinary transaction.
     */
    public enum OperationType {
        opr_reports
    }

    /**
     * The tags every screen asks the pinpad for: the transaction details and the report fields.
     */
    private static final int[] REQUESTED_TAGS = {MirivoPayTags.TAG_DF7D_BCARD_CID1,
            MirivoPayTags.TAG_DF7E_BCARD_CID2, MirivoPayTags.TAG_DF7F_PIN_REQUIRE,
            40730, 129, 40708, 154, 40737, 40710, 40742, 40732, 40726, 24362, 40769, 24352,
            57088, 57089, 57090, 57091, 57092, 57093, 57094, 57095, 57096, 57097, 57098, 57104,
            57113, 57123, 57124, 57125, 57126, 57127, 57128, 57129, 57134, 57135, 57136, 57137,
            57184, 57185, 57186, 57187, 57188, 57209, 57106};

    /**
     * Set by the menu before it starts a report. A receiver takes the operation type when it is
     * built and clears it, so the next transaction is not taken for a report.
     */
    private static OperationType operationType;
    /**
     * Unlike operationType, the constructor does not clear this flag. The last setting therefore
     * holds for every later receiver until it is set again.
     */
    private static boolean detailedReport;

    private final Context mContext;
    private final OperationType mOperationType;
    private final boolean mDetailedReport;
    /**
     * Totals and card-scheme counts for a report, fed one record at a time. Each receiver starts
     * with its own empty set.
     */
    private final ReportData mReportData = new ReportData();
    /**
     * Holds one described line per report record and is used only by the detailed report.
     */
    private final StringBuilder mRecords = new StringBuilder();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Both statics are read here, so setOperationType and setDetailedReport must be called before
     * this constructor to affect this receiver.
     */
    public TransactionResultReceiver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mOperationType = operationType;
        mDetailedReport = detailedReport;
        operationType = null;
    }

    public static void setDetailedReport(boolean detailed) {
        detailedReport = detailed;
    }

    public static void setOperationType(OperationType type) {
        operationType = type;
    }

    /**
     * Each tag is encoded by Tag.getBytes, and the results are concatenated in array order with no
     * lengths or values. The IOException comes from the signature of OutputStream.write.
     */
    public static byte[] requestedTags() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int tag : REQUESTED_TAGS) {
            stream.write(new Tag(tag).getBytes());
        }
        return stream.toByteArray();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle bundle) {
        switch (resultCode) {
            case MirivoPayService.STATUS_UI_UPDATE:
                final String message = bundle.getString(MirivoPayService.EMV2_UI_MESSAGE);
                mMainHandler.post(() -> Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show());
                break;
            case MirivoPayService.STATUS_REPORT_RECORD:
                // Each record goes both into the totals and into a described line. The line is
                // built even when the report will be the short one.
                byte[] record = bundle.getByteArray(MirivoPayService.EXTRA_TRANSACTION_DATA);
                mReportData.add(record);
                mRecords.append(describe(record)).append("\n");
                break;
            case MirivoPayService.STATUS_COMPLETED:
                // Only a receiver built after setOperationType(opr_reports) shows the report. Its
                // title follows the detailed flag captured at construction.
                if (mOperationType == OperationType.opr_reports) {
                    show(mContext.getString(mDetailedReport ? R.string.detailed_report : R.string.short_report), report());
                } else {
                    showCompleted(bundle);
                }
                break;
            case MirivoPayService.STATUS_ERROR:
                // Bundle.getInt returns 0 when the error code is absent, so the message then ends
                // with "(0)".
                show(mContext.getString(R.string.error), bundle.getString(MirivoPayService.EXTRA_ERROR_MESSAGE)
                        + "\n(" + bundle.getInt(MirivoPayService.EXTRA_ERROR_CODE) + ")");
                break;
        }
    }

    /**
     * A transaction's outcome. Search and other requests without a result code show the record
     * they got, if any.
     */
    private void showCompleted(Bundle bundle) {
        byte[] data = bundle.getByteArray(MirivoPayService.EXTRA_TRANSACTION_DATA);
        // A null data array gives empty details. parse of null gives an empty map, so the amount
        // below becomes 0.
        String details = data == null ? "" : describe(data);
        // The key's presence, not its value, decides this branch, because getInt would read a
        // missing code as 0.
        if (!bundle.containsKey(MirivoPayService.EXTRA_TRANSACTION_RESULT_CODE)) {
            show(mContext.getString(R.string.completed), details);
            return;
        }
        int result = bundle.getInt(MirivoPayService.EXTRA_TRANSACTION_RESULT_CODE);
        if (result == MirivoPayService.TRANSACTION_RESULT_APPROVED) {
            Map<Integer, BerTlv> tags = parse(data);
            // Tag 129 is read as an unsigned big-endian number in hundredths. For example, bytes
            // 00 00 04 E2 store 1250, shown as 12.50.
            int amount = tags.containsKey(129) ? tags.get(129).getValueInt() : 0;
            String rrn = bundle.getString(MirivoPayService.EXTRA_TRANSACTION_REFERENCE_NUMBER);
            // Test connection, TMS update and the like carry no reference number: keep the last sale.
            if (!TextUtils.isEmpty(rrn)) {
                MirivoPayReceipt.setApproved(amount,
                        bundle.getString(MirivoPayService.EXTRA_TRANSACTION_AUTHORIZATION_CODE), rrn);
            }
            show(mContext.getString(R.string.approved), details);
            return;
        }
        // For a non-approved result the pinpad error code always gives a line. The host code adds
        // a second line only when the bundle has one.
        Translate translate = new Translate(mContext);
        String text = translate.getPinpadError(bundle.getInt(MirivoPayService.EXTRA_TRANSACTION_ERROR_CODE));
        if (bundle.containsKey(MirivoPayService.EXTRA_TRANSACTION_HOST_CODE)) {
            text += "\n" + translate.getHostError(bundle.getInt(MirivoPayService.EXTRA_TRANSACTION_HOST_CODE));
        }
        // Only TRANSACTION_RESULT_DECLINED gets the declined title; every other non-approved
        // result is titled as an error.
        show(mContext.getString(result == MirivoPayService.TRANSACTION_RESULT_DECLINED ? R.string.declined : R.string.error), text);
    }

    /**
     * One record as lines: receipt number, type, amount, reference number and authorization code,
     * each only when the record has it.
     */
    private String describe(byte[] data) {
        Map<Integer, BerTlv> tags = parse(data);
        // The value of tag 57127, if present, goes after the amount with a leading space. Without
        // it, the amount stands alone.
        String currency = tags.containsKey(57127) ? " " + tags.get(57127).getValueString() : "";
        StringBuilder text = new StringBuilder();
        // The value is read as BCD, so bytes 00 12 34 print as "#001234 ".
        if (tags.containsKey(40769)) {
            text.append("#").append(MirivoPayReceipt.bcdToString(tags.get(40769).getValue())).append(" ");
        }
        if (tags.containsKey(57104)) {
            text.append(typeName(tags.get(57104).getValueInt())).append(" ");
        }
        if (tags.containsKey(129)) {
            text.append(amount(tags.get(129).getValueInt())).append(currency);
        }
        // Each of these two fields starts a new line and appears only when its tag exists. A
        // record with none of the tags checked here yields an empty string.
        if (tags.containsKey(57095)) {
            text.append("\n").append(mContext.getString(R.string.reference_number)).append(": ").append(tags.get(57095).getValueString());
        }
        if (tags.containsKey(57096)) {
            text.append("\n").append(mContext.getString(R.string.authorization_code)).append(": ").append(tags.get(57096).getValueString());
        }
        return text.toString();
    }

    /**
     * The short report is the totals; the detailed one lists every record before them.
     */
    private String report() {
        // No suffix is added when getCurrencyName returns null.
        String currency = mReportData.getCurrencyName() == null ? "" : " " + mReportData.getCurrencyName();
        StringBuilder text = new StringBuilder();
        // Each record line already ends in a newline, so this leaves a blank line between the
        // records and the totals.
        if (mDetailedReport) {
            text.append(mRecords).append("\n");
        }
        text.append(total(R.string.purchase, mReportData.getPurchase_count(), mReportData.getPurchase_amount(), currency));
        text.append(total(R.string.void_purchase, mReportData.getPurchase_void_count(), mReportData.getPurchase_void_amount(), currency));
        text.append(total(R.string.cash_advance, mReportData.getCashback_count(), mReportData.getCashback_amount(), currency));
        text.append(total(R.string.void_cash_advance, mReportData.getCashback_void_count(), mReportData.getCashback_void_amount(), currency));
        text.append(total(R.string.purchase_cashback, mReportData.getPurchase_cashback_count(), mReportData.getPurchase_cashback_amount(), currency));
        // Scheme counts and amounts are read by the enum's ordinal. A scheme with a count of 0 is
        // left out of the text.
        for (Pinpad.CardSchemeNames scheme : Pinpad.CardSchemeNames.values()) {
            int index = scheme.ordinal();
            if (mReportData.getCardSchemeCount(index) > 0) {
                text.append(scheme.name()).append(": ").append(mReportData.getCardSchemeCount(index)).append(" / ")
                        .append(amount(mReportData.getCardSchemeAmount(index))).append(currency).append("\n");
            }
        }
        // The balance line comes last and has no trailing newline.
        text.append(mContext.getString(R.string.balans)).append(": ").append(amount(mReportData.getTotal_amount())).append(currency);
        return text.toString();
    }

    /**
     * Builds one line per total. For example, count 3 and amount 1250 with no currency give
     * "<label>: 3 / 12.50" followed by a newline.
     */
    private String total(int label, int count, int amount, String currency) {
        return mContext.getString(label) + ": " + count + " / " + amount(amount) + currency + "\n";
    }

    /**
     * Purchase and purchase-by-reference share one label. Any type without a case comes back as
     * its decimal number.
     */
    private String typeName(int type) {
        switch (type) {
            case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE:
            case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_REFERENCE:
                return mContext.getString(R.string.purchase);
            case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CASHBACK:
                return mContext.getString(R.string.purchase_cashback);
            case MirivoPayTransaction.TRANSACTION_TYPE_CASH_ADVANCE:
                return mContext.getString(R.string.cash_advance);
            case MirivoPayTransaction.TRANSACTION_TYPE_AUTHORIZATION:
                return mContext.getString(R.string.authorization);
            case MirivoPayTransaction.TRANSACTION_TYPE_PURCHASE_CODE:
                return mContext.getString(R.string.purchase_code);
            case MirivoPayTransaction.TRANSACTION_TYPE_VOID_PURCHASE:
                return mContext.getString(R.string.void_purchase);
            case MirivoPayTransaction.TRANSACTION_TYPE_VOID_CASH_ADVANCE:
                return mContext.getString(R.string.void_cash_advance);
            case MirivoPayTransaction.TRANSACTION_TYPE_VOID_AUTHORIZATION:
                return mContext.getString(R.string.void_authorization);
            case MirivoPayTransaction.TRANSACTION_TYPE_END_DAY:
                return mContext.getString(R.string.end_of_day);
            case MirivoPayTransaction.TRANSACTION_TYPE_TEST_CONNECTION:
                return mContext.getString(R.string.test_connection);
            case MirivoPayTransaction.TRANSACTION_TYPE_TMS_UPDATE:
                return mContext.getString(R.string.tms_upadte);
            default:
                return String.valueOf(type);
        }
    }

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale. For example, 1250
     * gives "12.50" and 5 gives "0.05".
     */
    private static String amount(int hundredths) {
        return String.format(Locale.US, "%.2f", hundredths / 100.0);
    }

    /**
     * Reads objects until the buffer is empty, and a tag seen twice keeps its last object.
     * Malformed bytes throw out of BerTlv.create instead of being skipped.
     */
    private static Map<Integer, BerTlv> parse(byte[] data) {
        Map<Integer, BerTlv> tags = new HashMap<>();
        if (data != null) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) {
                BerTlv tlv = BerTlv.create(buffer);
                tags.put(tlv.getTag().toIntValue(), tlv);
            }
        }
        return tags;
    }

    /**
     * The dialog is built on the UI thread through the main handler, and OK only dismisses it.
     */
    private void show(String title, String message) {
        mMainHandler.post(() -> new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }
}
