/*
 * Drives card payments through the pay SDK's transaction service and exposes each outcome as a
 * JSON string that the caller polls. purchase, status and endOfDay each empty the shared static
 * result and record the running operation in mTransactionName. Each then starts a transaction with
 * the same requested-tag list and a new TransactionResultReceiver. The receiver rewrites result on
 * every callback with resultCode, message and, on approval, reference data, then sets "ready";
 * getResult returns "{}" until then and clears result after handing it out. For end of day, report
 * records arriving before completion are filtered and summed into a ReportData, and the first
 * accepted record supplies the header placed before the summary text.
 */
package com.dratazo.icash;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.mirivo.datecspaysdk.Pinpad;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InternaPG payment gateway implementation
 */

public class InternaPG implements MirivoPayTags {
    /**
     * Context passed through MyContextWrapper.wrap with "bg" in the constructor; its string
     * resources label every report and header line.
     */
    private Context ctx;

    /**
     * Static, so every instance and every receiver share one answer object; each new call or
     * callback empties it, so only the latest state can be read.
     */
    private static JSONObject result;
    private static String mExtendedReportAsString;

    /**
     * Day/month/year with 24-hour time; formats the moment endOfDay starts, which is printed in
     * the report header.
     */
    SimpleDateFormat dateFormat_MirivoPay = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    /**
     * Running totals of accepted report records; a fresh ReportData is created on each endOfDay,
     * so totals never carry over between reports.
     */
    private ReportData mAllTransactionsData;
    /**
     * True until the first accepted report record arrives, so only that record builds the header.
     */
    private boolean isFirstRecord = true;
    private String mReportHeader;
    /**
     * Report line width in characters; centered, right-aligned and dashed lines all target this
     * width unless their text is longer.
     */
    private static final int COL = 30;
    private String mPinpadDateTime;

    /**
     * Set to "PURCHASE", "STATUS" or "REPORT" by the starting call; only "REPORT" changes how an
     * approved completion is turned into a result.
     */
    private String mTransactionName = "";

    /**
     * Replaces the shared static result, so creating another instance discards any answer an
     * earlier instance had not yet collected.
     */
    public InternaPG(Context context) {

        ctx = MyContextWrapper.wrap(context,"bg");
        MyContextWrapper.wrap(context.getApplicationContext(), "bg");

        result = new JSONObject();

    }

    /**
     * Wraps ctx again on every call; this context starts the services and builds the error
     * translators.
     */
    public Context getMyContext() {
        return MyContextWrapper.wrap(ctx,"bg");
    }

    /**
     * First entry of the context configuration's locale list.
     */
    Locale getCurrentLocale(Context context){
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, e.g. {0x0A, 0xFF} gives
     * "0AFF"; null gives an empty string.
     */
    private String bytesToHex(byte[] hash) {
        if (hash == null) return "";
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] chars = new char[hash.length * 2];
        for (int j = 0; j < hash.length; j++) {
            // Masking drops sign extension so both nibbles index 0..15, e.g. byte -1 becomes 255,
            // giving "FF".
            int v = hash[j] & 0xFF;
            chars[j * 2] = hexArray[v >>> 4];
            chars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Returns true as soon as the service start is requested, not when the payment succeeds; the
     * outcome arrives later in the receiver and is read with getResult.
     */
    public boolean purchase(double amount) {

        Log.i("Mitaka", "purchase: amount=" + amount);

        if (result == null) {
            return false;
        }
        // Empties the shared object in place, so a "ready" left from a previous operation cannot
        // be mistaken for this one's answer.
        while (result.length() > 0) {
            result.remove(result.keys().next());
        }
        try {

            mTransactionName = "PURCHASE";

            MirivoPayTransaction.Builder builder = new MirivoPayTransaction.Builder(DTAG_PURCAHSE);
            builder.setAmount(amount);
            builder.setTags(requestedTags());
            MirivoPayTransaction transaction = builder.build();
            // new Handler() binds to the calling thread's looper, so callbacks run on that thread;
            // a thread without a looper makes this throw, which the catch turns into false.
            transaction.startService(getMyContext(), new TransactionResultReceiver(new Handler()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
        }
        return false;
    }

    /**
     * Asks the service to look up receipt PGPaymentRef; the reply travels the same receiver path
     * as a purchase, including the approved branch with authorization and reference fields.
     */
    public boolean status(int PGPaymentRef) {

        Log.i("Mitaka", "status: PGPaymentRef=" + PGPaymentRef);

        if (result == null) {
            return false;
        }
        while (result.length() > 0) {
            result.remove(result.keys().next());
        }

        try {
            mTransactionName = "STATUS";

            MirivoPayTransaction.Builder builderStatus = new MirivoPayTransaction.Builder(DTAG_SEARCH_RECEIPT);
            builderStatus.setTags(requestedTags());
            builderStatus.setReceiptToSearch(PGPaymentRef);
            MirivoPayTransaction transactionStatus = builderStatus.build();
            transactionStatus.startService(getMyContext(), new TransactionResultReceiver(new Handler()));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
        }
        return false;
    }

    /**
     * Resets all report state before starting, because records are appended to
     * mAllTransactionsData as they arrive and the header comes from the first one; the header time
     * is captured here, not at completion.
     */
    public boolean endOfDay() {

        Log.i("Mitaka", "endOfDay");

        if (result == null) {
            return false;
        }
        while (result.length() > 0) {
            result.remove(result.keys().next());
        }

        try {

            isFirstRecord = true;
            mReportHeader = "";
            mExtendedReportAsString = "";
            mTransactionName = "REPORT";

            mPinpadDateTime = readSysDataTime();
            mAllTransactionsData = new ReportData();

            MirivoPayTransaction.Builder builderReport = new MirivoPayTransaction.Builder(MirivoPayTransaction.TRANSACTION_TYPE_END_DAY);
            builderReport.setTags(requestedTags());
            MirivoPayTransaction transactionReport = builderReport.build();
            transactionReport.startService(getMyContext(), new TransactionResultReceiver(new Handler()));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
        }
        return false;
    }

    /**
     * Until the receiver sets "ready", returns "{}" and leaves result untouched; once ready,
     * returns the JSON text and empties result so the same answer is never returned twice. Started
     * and UI-update callbacks also set ready, so a poll can return those before the final outcome.
     */
    public String getResult() {

        if (!result.has("ready")) {
            return "{}";
        }
        String r = result.toString();

        Log.i("Mitaka", "getResult: result=" + r);

        if (result != null) {
            while (result.length() > 0) {
                result.remove(result.keys().next());
            }
        }
        return r;
    }

    private String readSysDataTime() {
        Calendar cal = Calendar.getInstance();
        return dateFormat_MirivoPay.format(cal.getTime());
    }

    /**
     * Builds the summary body from mAllTransactionsData: purchase, cash advance and
     * purchase-with-cashback each with their void line, then lines for every card scheme that has
     * transactions, then the total. Each row is name, three-digit count and amount with currency
     * laid out by alignToColumn. An exception stops the build and whatever text was produced so
     * far is returned.
     */
    private String collectReportData() {
        StringBuilder reportBuilder = new StringBuilder();
        try {

            reportBuilder.append("\n");
            reportBuilder.append(StringUtils.center(ctx.getString(R.string.sumi_po_transakcii), COL) + "\n");
            reportBuilder.append("\n");
            reportBuilder.append(alignToColumn(ctx.getString(R.string.purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_count()),
                    convert(mAllTransactionsData.getPurchase_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append(alignToColumn(ctx.getString(R.string.void_purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_void_count()),
                    convert(mAllTransactionsData.getPurchase_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append("\n");
            reportBuilder.append(alignToColumn(ctx.getString(R.string.cash_advance),
                    String.format("%03d", mAllTransactionsData.getCashback_count()),
                    convert(mAllTransactionsData.getCashback_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append(alignToColumn(ctx.getString(R.string.void_cash_advance),
                    String.format("%03d", mAllTransactionsData.getCashback_void_count()),
                    convert(mAllTransactionsData.getCashback_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append("\n");
            reportBuilder.append(alignToColumn(ctx.getString(R.string.purchase_cashback),
                    String.format("%03d", mAllTransactionsData.getPurchase_cashback_count()),
                    convert(mAllTransactionsData.getPurchase_cashback_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append(alignToColumn(ctx.getString(R.string.void_purchase),
                    String.format("%03d", mAllTransactionsData.getPurchase_cashback_void_count()),
                    convert(mAllTransactionsData.getPurchase_cashback_void_amount()) + " " + mAllTransactionsData.getCurrencyName(),
                    COL));

            reportBuilder.append("\n");
            // Dashed rule of COL characters: one space is padded to COL spaces, then every space
            // becomes a dash.
            reportBuilder.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");
            reportBuilder.append(StringUtils.center(ctx.getString(R.string.sumi_po_karti), COL) + "\n");
            reportBuilder.append("\n");

            // AMEX_PIN is skipped here, so only the other schemes' slots are read.
            for (Pinpad.CardSchemeNames cardEnum : Pinpad.CardSchemeNames.values()) {

                // AMEX_PIN is reported under AMEX: ReportData keeps both in AMEX's slot
                if (cardEnum.equals(Pinpad.CardSchemeNames.AMEX_PIN)) {
                    continue;
                }

                // The enum ordinal is the index passed to ReportData's per-scheme getters.
                int cardNumberId = cardEnum.ordinal();
                // Schemes with zero transactions produce no lines at all.
                if (mAllTransactionsData.getCardSchemeCount(cardNumberId) > 0) {
                    reportBuilder.append(alignToColumn(Pinpad.CardSchemeNames.fromOrdinal(cardNumberId).name(),
                            String.format("%03d", mAllTransactionsData.getCardSchemeCount(cardNumberId)),
                            convert(mAllTransactionsData.getCardSchemeAmount(cardNumberId)) + " " + mAllTransactionsData.getCurrencyName(),
                            COL));

                    reportBuilder.append(alignToColumn(ctx.getString(R.string.balans),
                            String.format("%03d", mAllTransactionsData.getCardSchemeCount(cardNumberId)),
                            convert(mAllTransactionsData.getCardSchemeAmount(cardNumberId) - mAllTransactionsData.getCardSchemeAmountVoided(cardNumberId) * 2) + " " + mAllTransactionsData.getCurrencyName(),
                            COL));
                }
            }
            reportBuilder.append("\n");
            reportBuilder.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");
            reportBuilder.append(alignRight(ctx.getString(R.string.balans), convert(mAllTransactionsData.getTotal_amount()) + " " + mAllTransactionsData.getCurrencyName(), COL));
            reportBuilder.append(String.format("%" + COL + "s", " ").replace(" ", "-") + "\n");
        } catch (Exception e) {
            e.printStackTrace();
            logError(e.getMessage());
        }
        return reportBuilder.toString();
    }

    /**
     * Treats value as hundredths and prints two decimals with a dot whatever the device locale,
     * e.g. 12345 gives "123.45" and 5 gives "0.05".
     */
    private String convert(int value) {
        return String.format(Locale.US, "%.2f", (float) value / 100);
    }

    /**
     * First right-aligns the count in half the width after the name, strips that newline, then
     * right-aligns the amount across the full width. With COL 30, "Purchase" and "003" pad to 15
     * characters counting the newline, leaving "Purchase   003" (14); "12.00\n" is then padded to
     * 16, giving 29 visible characters plus newline.
     */
    private String alignToColumn(String text, String txt_count, String txt_amount, int column_size) {
        return alignRight(alignRight(text, txt_count, column_size / 2).replace("\n", ""), txt_amount, column_size);
    }

    /**
     * Pads right so left plus padded right fill column_size, with the newline appended to right
     * counted inside that width. When both strings together reach column_size or more, no padding
     * is added and the line just grows.
     */
    public static String alignRight(String left, String right, int column_size) {
        return String.format("%s%" +
                getRestColumnSize(left, right, column_size) + "s", left, right + "\n");
    }

    /**
     * Padding width for the right part: the target width minus left's length.
     */
    private static int getRestColumnSize(String s1, String s2, int column_size) {
        return getColumnSize(s1, s2, column_size) - s1.length();
    }

    /**
     * Target width is column_size, or the combined length of both strings when that is larger.
     */
    private static int getColumnSize(String s1, String s2, int column_size) {
        return column_size < s1.length() + s2.length() ? s1.length() + s2.length() : column_size;
    }

    /**
     * Concatenates the encoded bytes of each tag the service should return, in this fixed order,
     * and the same list is sent for every operation. It contains every tag that
     * isReportTransaction and buildReportHeader read, so dropping one would reject all records or
     * blank a header line.
     */
    private byte[] requestedTags() throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new Tag(TAG_DF7D_BCARD_CID1).getBytes());
        stream.write(new Tag(TAG_DF7E_BCARD_CID2).getBytes());
        stream.write(new Tag(TAG_DF7F_PIN_REQUIRE).getBytes());
        //TRANSACTION DETAILS
        stream.write(new Tag(40730).getBytes());
        stream.write(new Tag(129).getBytes());
        stream.write(new Tag(40708).getBytes());
        stream.write(new Tag(154).getBytes());
        stream.write(new Tag(40737).getBytes());
        stream.write(new Tag(40710).getBytes());
        stream.write(new Tag(40742).getBytes());
        stream.write(new Tag(40732).getBytes());
        stream.write(new Tag(40726).getBytes());
        stream.write(new Tag(24362).getBytes());
        stream.write(new Tag(40769).getBytes());
        stream.write(new Tag(24352).getBytes());

        //Report
        stream.write(new Tag(57088).getBytes());
        stream.write(new Tag(57089).getBytes());
        stream.write(new Tag(57090).getBytes());
        stream.write(new Tag(57091).getBytes());
        stream.write(new Tag(57092).getBytes());
        stream.write(new Tag(57093).getBytes());
        stream.write(new Tag(57094).getBytes());
        stream.write(new Tag(57095).getBytes());
        stream.write(new Tag(57096).getBytes());
        stream.write(new Tag(57097).getBytes());
        stream.write(new Tag(57098).getBytes());
        stream.write(new Tag(57104).getBytes());
        stream.write(new Tag(57113).getBytes());
        stream.write(new Tag(57123).getBytes());
        stream.write(new Tag(57124).getBytes());
        stream.write(new Tag(57125).getBytes());
        stream.write(new Tag(57126).getBytes());
        stream.write(new Tag(57127).getBytes());
        stream.write(new Tag(57128).getBytes());
        stream.write(new Tag(57129).getBytes());
        stream.write(new Tag(57134).getBytes());
        stream.write(new Tag(57135).getBytes());
        stream.write(new Tag(57136).getBytes());
        stream.write(new Tag(57137).getBytes());
        stream.write(new Tag(57184).getBytes());
        stream.write(new Tag(57185).getBytes());
        stream.write(new Tag(57186).getBytes());
        stream.write(new Tag(57187).getBytes());
        stream.write(new Tag(57188).getBytes());
        stream.write(new Tag(57209).getBytes());
        stream.write(new Tag(57106).getBytes());

        return stream.toByteArray();
    }

    /**
     * Receives every callback of one started transaction on the Handler's thread and rewrites the
     * shared result each time, so only the most recent callback is readable.
     */
    private class TransactionResultReceiver extends ResultReceiver {

        public TransactionResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle bundle) {

            result.remove("ready");

            // Each callback starts from an empty result so fields from an earlier state do not
            // carry into the new one.
            while (result.length() > 0) {
                result.remove(result.keys().next());
            }

            String message = "";

            Log.d("onReceiveResult --------------> ", String.valueOf(resultCode));
            Log.d("onReceiveResult --------------> ", bundle.toString());

            try {

                // A result code matched by no case leaves result holding only "ready".
                switch (resultCode) {
                    case MirivoPayService.STATUS_STARTED:
                        result.put("resultCode", "started");
                        break;
                    case MirivoPayService.STATUS_COMPLETED:
                        int transactionResult = bundle.getInt("transaction_result");
                        if (transactionResult == MirivoPayService.TRANSACTION_RESULT_APPROVED) {

                            // An end-of-day completion carries no transaction fields; its text is
                            // the header from the first record plus the summary of all gathered
                            // records, and it reaches the caller through the message put after
                            // this branch.
                            if ("REPORT".equals(mTransactionName)) {
                                message = mReportHeader + collectReportData();
                                result.put("resultCode", "report_approved");
                                result.put("message", "message");
                            } else {
                                byte[] transactionData = bundle.getByteArray("transaction_data");
                                message = "";

                                result.put("AuthorizationID", bundle.getString("transaction_authorization_code"));
                                result.put("ReferenceNumber", bundle.getString("transaction_reference_number"));
                                result.put("transactionData", bytesToHex(transactionData));

                                result.put("resultCode", "approved");
                            }
                            // Each starting call sets the name again, so clearing it here affects
                            // only callbacks that arrive without a new call.
                            mTransactionName = "";
                        } else if (transactionResult == MirivoPayService.TRANSACTION_RESULT_DECLINED) {
                            // Message is a fixed heading, the translated pinpad error, then the
                            // host's reason when the bundle has a host code.
                            int error = bundle.getInt("transaction_error_code");
                            message = "ТРАНЗАКЦИЯТА Е ОТКАЗАНА" +
                                    "\n\n" + new Translate(getMyContext()).getPinpadError(error) + "\n";
                            message += checkHostCode(bundle);
                            result.put("errorCode", error);
                            result.put("resultCode", "declined");
                        } else {
                            int error = bundle.getInt("transaction_error_code");
                            message = "ГРЕШКА В ТРАНЗАКЦИЯТА" +
                                    "\n\n" + new Translate(getMyContext()).getPinpadError(error) + "\n";
                            message += checkHostCode(bundle);
                            result.put("errorCode", error);
                            result.put("resultCode", "error");
                        }

                        // Shared by the approved, declined and error outcomes, and for a report it
                        // carries the built summary.
                        result.put("message", message);
                        showDialog("TRANSACTION COMPLETED", message);

                        break;
                    // A service-level failure rather than a card decision: the text names the
                    // error class, then appends the service's own message.
                    case MirivoPayService.STATUS_ERROR:
                        int errorCode = bundle.getInt("error_code");

                        String text = "General error";
                        if (errorCode == MirivoPayService.ERROR_INVALID_DATA) {
                            text = "Invalid data";
                        } else if (errorCode == MirivoPayService.ERROR_CONNECTION_FAILED) {
                            text = "Communication error";
                        } else if (errorCode == MirivoPayService.ERROR_PINPAD_FAILED) {
                            text = "Pinpad error: " + bundle.getInt("pinpad_error_code");
                        }
                        text += "\n\n" + bundle.getString("error_message");

                        result.put("resultCode", "error");
                        result.put("message", text);

                        showDialog("TRANSACTION FAILED", text);
                        break;
                    // Records arrive one by one before the completion callback; only records
                    // passing isReportTransaction are counted, and the first of those builds the
                    // header. No field besides "ready" is set, so a poll here returns
                    // {"ready":true}.
                    case MirivoPayService.STATUS_REPORT_RECORD:
                        byte[] transactionData = (byte[]) bundle.get("transaction_data");
                        if (isReportTransaction(transactionData)) {
                            if (isFirstRecord) {
                                mReportHeader = buildReportHeader(transactionData, mPinpadDateTime, false);
                            }
                            isFirstRecord = false;
                            mAllTransactionsData.add(transactionData);
                        }
                        break;
                    // A prompt for the terminal user, passed on as the message id string.
                    case MirivoPayService.STATUS_UI_UPDATE:
                        result.put("resultCode", "ui_update");
                        result.put("message", bundle.getString("emv2_ui_message_id"));
                        showDialog("UI UPDATE", bundle.getString("emv2_ui_message_id"));
                        break;
                }

                // Set after every handled callback, progress ones included; a JSONException from a
                // put skips it, leaving result without "ready".
                result.put("ready", true);

            } catch (JSONException ignore) {

            }

        }

        /**
         * Adds the host's translated reason only when the bundle has a host code; otherwise adds
         * nothing.
         */
        private String checkHostCode(Bundle bundle) {
            if (bundle.containsKey("transaction_host_code")) {
                int host_code = (int) bundle.get("transaction_host_code");
                return new Translate(getMyContext()).getHostError(host_code);
            }
            return "";
        }

        /**
         * Parses the record as consecutive BER-TLV items keyed by tag value, a repeated tag
         * keeping its last item. It writes six header lines, a right-aligned terminal line, an
         * optional title, and the three-digit file number left of dateTime. Missing tags leave
         * empty lines or file number 000.
         */
        private String buildReportHeader(byte[] data, String dateTime, boolean isDetailedReport) {
            ByteBuffer buffer = ByteBuffer.wrap(data);

            Map<Integer, BerTlv> tags = new HashMap<>();
            while (buffer.hasRemaining()) {
                BerTlv bertlv = BerTlv.create(buffer);
                tags.put(bertlv.getTag().toIntValue(), bertlv);
            }

            String header_line1 = "";
            String header_line2 = "";
            String header_line3 = "";
            String header_line4 = "";
            String header_line5 = "";
            String header_line6 = "";
            String terminal_id = "";
            int report_file_number = 0;
            if (tags.containsKey(57137)) {
                // These text items are decoded as Cp1251; the others use getValueString's default
                // decoding.
                header_line1 = tags.get(57137).getValueString("Cp1251");
            }
            if (tags.containsKey(57136)) {
                header_line2 = tags.get(57136).getValueString("Cp1251");
            }
            if (tags.containsKey(57135)) {
                header_line3 = tags.get(57135).getValueString("Cp1251");
            }
            if (tags.containsKey(57129)) {
                header_line4 = tags.get(57129).getValueString();
            }
            if (tags.containsKey(57134)) {
                header_line5 = tags.get(57134).getValueString("Cp1251");
            }
            if (tags.containsKey(57128)) {
                header_line6 = tags.get(57128).getValueString();
            }
            if (tags.containsKey(40732)) {
                terminal_id = tags.get(40732).getValueString();
            }
            if (tags.containsKey(57185)) {
                report_file_number = tags.get(57185).getValueInt();
            }

            StringBuilder reportBuilder = new StringBuilder();

            reportBuilder.append(header_line1 + "\n");
            reportBuilder.append(header_line2 + "\n");
            reportBuilder.append(header_line3 + "\n");
            reportBuilder.append(header_line4 + "\n");
            reportBuilder.append(header_line5 + "\n");
            reportBuilder.append(header_line6 + "\n");

            reportBuilder.append(alignRight("", ctx.getString(R.string.terminal) + terminal_id, COL));
            reportBuilder.append("\n");

            if (isDetailedReport) {
                reportBuilder.append(StringUtils.center(ctx.getString(R.string.detailed_report), COL) + "\n\n");
            }
            reportBuilder.append(alignRight(ctx.getString(R.string.file) + String.format("%03d", report_file_number), dateTime, COL) + "\n");

            return reportBuilder.toString();
        }

        /**
         * A record is counted only if all three tags are present, its result tag equals the
         * approved code, tag 57106 is not 1, and its type is neither authorization nor void
         * authorization; a missing tag rejects it.
         */
        private boolean isReportTransaction(byte[] transactionData) {
            ByteBuffer buffer = ByteBuffer.wrap(transactionData);
            Map<Integer, BerTlv> tags = new HashMap<>();
            while (buffer.hasRemaining()) {
                BerTlv bertlv = BerTlv.create(buffer);
                tags.put(bertlv.getTag().toIntValue(), bertlv);
            }
            return tags.containsKey(57093) && tags.get(57093).getValueInt() == MirivoPayService.TRANSACTION_RESULT_APPROVED &&
                    tags.containsKey(57106) && tags.get(57106).getValueInt() != 1 &&
                    tags.containsKey(57104) && (tags.get(57104).getValueInt() != DTAG_AUTHORIZATION && tags.get(57104).getValueInt() != DTAG_VOID_AUTHORIZATION);
        }

        /**
         * Only writes the title and text to the log; no dialog is shown.
         */
        private void showDialog(String title, String message) {
            Log.d("Mitaka d1", title);
            Log.d("Mitaka d2", message);
        }
    }

    private void logError(String e) { Log.d("Mitaka", e); }

}
