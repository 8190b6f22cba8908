// Stand-in for the pinpad device and its acquiring host, used where the real pinpad hardware is
// not available: it answers the frames of com.mirivo.datecspaysdk.Pinpad's protocol, runs the
// transactions against a small host of its own and keeps the transaction journal.
package com.android.pinpad;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simulated pinpad. Its state (journal, counters, clock offset, batch number) is shared by all
 * connections; each connection is served by a {@link Session} on its own thread.
 * <p>
 * Host rules: an amount (tag 81) whose minor units end in 99 is declined by the host (DF05=1,
 * DF06=1, DF09=51). Types 6 and 9 must name an approved, not voided type-5 entry, type 7 one of
 * type 1/2/3/6, type 8 one of type 4, by DF01 reference number and DF02 authorisation code;
 * otherwise they are declined with DF06=2. A void marks its original voided and journals an entry
 * of its own type with the original's amounts and card scheme. Approved types 1 to 9 are
 * journaled; 10 (end of day) approves, then clears the journal and starts the next batch; 14 and
 * 15 approve. Any other type is refused with status 2. The card reader alternates VISA (odd receipt
 * numbers) and MASTERCARD (even).
 */
class SimulatedPinpad {

    private static final String TAG = "SimulatedPinpad";

    private static final int STX = 0x02;
    private static final int KIND_REQUEST = 0x10;
    private static final int KIND_RESPONSE = 0x20;
    private static final int KIND_EVENT = 0x30;

    private static final int STATUS_OK = 0;
    private static final int STATUS_UNKNOWN_REQUEST = 1;
    private static final int STATUS_INVALID_DATA = 2;
    private static final int STATUS_NO_MORE_RECORDS = 8;

    private static final int EVT_UI = 0x81;
    private static final int EVT_TRANSACTION_COMPLETE = 0x82;

    private static final int UI_APPROVED = 0x03;
    private static final int UI_DECLINED = 0x07;
    private static final int UI_PRESENT_CARD = 0x15;
    private static final int UI_PROCESSING = 0x16;

    private static final int T_AMOUNT = 0x81;
    private static final int T_DATE = 0x9A;
    private static final int T_CURRENCY_CODE = 0x5F2A;
    private static final int T_AMOUNT_OTHER = 0x9F04;
    private static final int T_MERCHANT_ID = 0x9F16;
    private static final int T_TERMINAL_ID = 0x9F1C;
    private static final int T_TIME = 0x9F21;
    private static final int T_RECEIPT = 0x9F41;
    private static final int T_REQ_RRN = 0xDF01;
    private static final int T_REQ_AUTH_CODE = 0xDF02;
    private static final int T_RESULT = 0xDF05;
    private static final int T_ERROR = 0xDF06;
    private static final int T_RRN = 0xDF07;
    private static final int T_AUTH_CODE = 0xDF08;
    private static final int T_HOST_CODE = 0xDF09;
    private static final int T_TYPE = 0xDF10;
    private static final int T_DF12 = 0xDF12;
    private static final int T_CURRENCY = 0xDF27;
    private static final int T_BATCH = 0xDF61;
    private static final int T_SERVICE = 0xDF63;
    private static final int T_SCHEME = 0xDF79;

    private static final Charset CP1251 = Charset.forName("Cp1251");

    private static final String MODEL = "SIM-PP100";
    private static final String SERIAL_NUMBER = "SP10000042";
    private static final String VERSION = "1.0.3";
    private static final String TERMINAL_ID = "SIM00001";
    private static final String MERCHANT_ID = "000000000000123";
    private static final int MENU_TYPE = 1;

    /**
     * Header lines DF31, DF30, DF2F, DF2E (Cp1251) and DF29, DF28 (ASCII).
     */
    private static final Object[][] HEADER = {
            {0xDF31, "КИОСК".getBytes(CP1251)},
            {0xDF30, "ул. Примерна 1".getBytes(CP1251)},
            {0xDF2F, "гр. София".getBytes(CP1251)},
            {0xDF2E, "Благодарим Ви!".getBytes(CP1251)},
            {0xDF29, "EIK 000000000".getBytes(StandardCharsets.US_ASCII)},
            {0xDF28, "TEL 000 000 000".getBytes(StandardCharsets.US_ASCII)}};

    private static class Entry {
        final Map<Integer, byte[]> tags;
        boolean voided;

        Entry(Map<Integer, byte[]> tags) {
            this.tags = tags;
        }

        String text(int tag) {
            byte[] value = tags.get(tag);
            return value == null ? null : new String(value, StandardCharsets.US_ASCII);
        }
    }

    private final List<Entry> mJournal = new ArrayList<>();
    private int mReceiptNumber;
    private int mRrnSequence;
    private int mBatchNumber = 1;
    private long mClockOffset;

    void startSession(InputStream in, OutputStream out) {
        Thread thread = new Thread(new Session(in, out), "SimulatedPinpad");
        thread.setDaemon(true);
        thread.start();
    }

    private synchronized Calendar clock() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendar.getTimeInMillis() + mClockOffset);
        return calendar;
    }

    private synchronized void setClock(Calendar calendar) {
        mClockOffset = calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
    }

    private synchronized Map<Integer, byte[]> journalRecord(int index) {
        return index < mJournal.size() ? mJournal.get(index).tags : null;
    }

    /**
     * Runs one transaction and returns its record, or null for a type the pinpad does not know or
     * a card transaction without a 4-byte amount.
     */
    private synchronized Map<Integer, byte[]> transact(int type, Map<Integer, byte[]> request) {
        boolean card = type >= 1 && type <= 9;
        if (!card && type != 10 && type != 14 && type != 15) {
            return null;
        }
        byte[] amount = request.get(T_AMOUNT);
        if (card && (amount == null || amount.length != 4)) {
            return null;
        }

        Entry original = null;
        int error = 0;
        if (card && type >= 6) {
            original = findOriginal(type, request);
            if (original == null) {
                error = 2;
            }
        }
        boolean hostDeclined = card && error == 0 && (toInt(amount) % 100 == 99);
        if (hostDeclined) {
            error = 1;
        }
        boolean isVoid = type >= 7 && type <= 9;

        Map<Integer, byte[]> record = new LinkedHashMap<>();
        Calendar now = clock();
        if (card) {
            mReceiptNumber++;
            record.put(T_RECEIPT, bcd(mReceiptNumber, 4));
        }
        record.put(T_TYPE, new byte[]{(byte) type});
        if (card) {
            Map<Integer, byte[]> amounts = isVoid && original != null ? original.tags : request;
            record.put(T_AMOUNT, amounts.get(T_AMOUNT));
            if (amounts.containsKey(T_AMOUNT_OTHER)) {
                record.put(T_AMOUNT_OTHER, amounts.get(T_AMOUNT_OTHER));
            }
            if (request.containsKey(T_SERVICE)) {
                record.put(T_SERVICE, request.get(T_SERVICE));
            }
        }
        record.put(T_DATE, new byte[]{bcd(now.get(Calendar.YEAR) % 100), bcd(now.get(Calendar.MONTH) + 1),
                bcd(now.get(Calendar.DAY_OF_MONTH))});
        record.put(T_TIME, new byte[]{bcd(now.get(Calendar.HOUR_OF_DAY)), bcd(now.get(Calendar.MINUTE)),
                bcd(now.get(Calendar.SECOND))});
        if (card) {
            byte[] scheme = {(byte) (mReceiptNumber % 2 == 1 ? 1 : 2)};
            if (isVoid && original != null) {
                scheme = original.tags.get(T_SCHEME);
            }
            record.put(T_SCHEME, scheme);
            record.put(T_CURRENCY, "EUR".getBytes(StandardCharsets.US_ASCII));
            record.put(T_CURRENCY_CODE, new byte[]{0x09, 0x78});
        }
        record.put(T_RESULT, new byte[]{(byte) (error == 0 ? 0 : 1)});
        if (error != 0) {
            record.put(T_ERROR, new byte[]{(byte) error});
        }
        if (card && (error == 0 || hostDeclined)) {
            mRrnSequence++;
            String rrn = String.format("%d%03d%02d%06d", now.get(Calendar.YEAR) % 10,
                    now.get(Calendar.DAY_OF_YEAR), now.get(Calendar.HOUR_OF_DAY), mRrnSequence % 1000000);
            record.put(T_RRN, rrn.getBytes(StandardCharsets.US_ASCII));
        }
        if (card && error == 0) {
            String authCode = String.format("%06d", (mRrnSequence * 7919L + 104729) % 1000000);
            record.put(T_AUTH_CODE, authCode.getBytes(StandardCharsets.US_ASCII));
        }
        if (hostDeclined) {
            // Host response code 51 as one binary byte, 0x33
            record.put(T_HOST_CODE, new byte[]{51});
        }
        record.put(T_DF12, new byte[]{0});
        record.put(T_TERMINAL_ID, TERMINAL_ID.getBytes(StandardCharsets.US_ASCII));
        record.put(T_MERCHANT_ID, MERCHANT_ID.getBytes(StandardCharsets.US_ASCII));
        record.put(T_BATCH, new byte[]{(byte) (mBatchNumber >> 8), (byte) mBatchNumber});
        for (Object[] line : HEADER) {
            record.put((Integer) line[0], (byte[]) line[1]);
        }

        if (card && error == 0) {
            if (isVoid) {
                original.voided = true;
            }
            mJournal.add(new Entry(record));
        } else if (type == 10) {
            mJournal.clear();
            mBatchNumber++;
        }
        return record;
    }

    /**
     * The approved, not voided journal entry that a type 6 to 9 transaction names, or null.
     */
    private Entry findOriginal(int type, Map<Integer, byte[]> request) {
        if (!request.containsKey(T_REQ_RRN) || !request.containsKey(T_REQ_AUTH_CODE)) {
            return null;
        }
        String rrn = new String(request.get(T_REQ_RRN), StandardCharsets.US_ASCII);
        String authCode = new String(request.get(T_REQ_AUTH_CODE), StandardCharsets.US_ASCII);
        for (Entry entry : mJournal) {
            int originalType = entry.tags.get(T_TYPE)[0];
            boolean typeFits = (type == 6 || type == 9) ? originalType == 5
                    : type == 7 ? originalType >= 1 && originalType <= 3 || originalType == 6
                    : originalType == 4;
            if (typeFits && !entry.voided && rrn.equals(entry.text(T_RRN)) && authCode.equals(entry.text(T_AUTH_CODE))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Serves one connection until its streams close.
     */
    private class Session implements Runnable {
        private final InputStream mIn;
        private final OutputStream mOut;
        private Map<Integer, byte[]> mCurrent;
        private int mReportIndex = -1;

        Session(InputStream in, OutputStream out) {
            mIn = in;
            mOut = out;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    if (read() != STX) {
                        continue;
                    }
                    int kind = read();
                    int code = read();
                    int length = (read() << 8) | read();
                    byte[] payload = new byte[length];
                    int check = kind ^ code ^ (length >> 8) ^ (length & 0xFF);
                    for (int i = 0; i < length; i++) {
                        payload[i] = (byte) read();
                        check ^= payload[i] & 0xFF;
                    }
                    if (read() != check || kind != KIND_REQUEST) {
                        Log.w(TAG, "Dropped frame " + kind + "/" + code);
                        continue;
                    }
                    handle(code, payload);
                }
            } catch (IOException e) {
                Log.d(TAG, "Session ended: " + e.getMessage());
            } finally {
                try {
                    mOut.close();
                } catch (IOException ignored) {
                }
                try {
                    mIn.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void handle(int code, byte[] payload) throws IOException {
            try {
                switch (code) {
                    case 0x01: // PING
                        respond(code, STATUS_OK, new byte[0]);
                        break;
                    case 0x02: // START_TRANSACTION
                        startTransaction(payload);
                        break;
                    case 0x03: // READ_TAGS
                        respond(code, STATUS_OK, select(mCurrent, parseTags(payload, 0)));
                        break;
                    case 0x04: // CLOSE_TRANSACTION
                        mCurrent = null;
                        respond(code, STATUS_OK, new byte[0]);
                        break;
                    case 0x05: { // GET_REPORT
                        List<Integer> tags = parseTags(payload, 1);
                        mReportIndex = payload[0] == 1 ? 0 : mReportIndex + 1;
                        Map<Integer, byte[]> record = journalRecord(mReportIndex);
                        if (record == null) {
                            respond(code, STATUS_NO_MORE_RECORDS, new byte[0]);
                        } else {
                            respond(code, STATUS_OK, select(record, tags));
                        }
                        break;
                    }
                    case 0x06: // SET_RTC
                        setClock(parseClock(payload));
                        respond(code, STATUS_OK, new byte[0]);
                        break;
                    case 0x07: { // GET_INFO
                        ByteArrayOutputStream info = new ByteArrayOutputStream();
                        writeTlv(info, 0xC1, MODEL.getBytes(StandardCharsets.US_ASCII));
                        writeTlv(info, 0xC2, SERIAL_NUMBER.getBytes(StandardCharsets.US_ASCII));
                        writeTlv(info, 0xC3, VERSION.getBytes(StandardCharsets.US_ASCII));
                        writeTlv(info, 0xC4, TERMINAL_ID.getBytes(StandardCharsets.US_ASCII));
                        writeTlv(info, 0xC5, new byte[]{MENU_TYPE});
                        respond(code, STATUS_OK, info.toByteArray());
                        break;
                    }
                    default:
                        respond(code, STATUS_UNKNOWN_REQUEST, new byte[0]);
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException | BufferUnderflowException e) {
                Log.w(TAG, "Invalid data for request " + code, e);
                respond(code, STATUS_INVALID_DATA, new byte[0]);
            }
        }

        private void startTransaction(byte[] payload) throws IOException {
            int type = payload[0] & 0xFF;
            Map<Integer, byte[]> record = transact(type, parseTlv(payload, 1));
            if (record == null) {
                respond(0x02, STATUS_INVALID_DATA, new byte[0]);
                return;
            }
            respond(0x02, STATUS_OK, new byte[0]);

            boolean approved = record.get(T_RESULT)[0] == 0;
            if (type <= 9) {
                event(EVT_UI, new byte[]{UI_PRESENT_CARD, 0, 0});
            }
            event(EVT_UI, new byte[]{UI_PROCESSING, 0, 0});
            event(EVT_UI, new byte[]{(byte) (approved ? UI_APPROVED : UI_DECLINED), 0, 0});

            mCurrent = record;
            List<Integer> result = new ArrayList<>();
            result.add(T_RESULT);
            result.add(T_ERROR);
            result.add(T_RRN);
            result.add(T_AUTH_CODE);
            result.add(T_HOST_CODE);
            event(EVT_TRANSACTION_COMPLETE, select(record, result));
        }

        private int read() throws IOException {
            int b = mIn.read();
            if (b < 0) {
                throw new EOFException("End of stream");
            }
            return b;
        }

        private void respond(int code, int status, byte[] data) throws IOException {
            byte[] payload = new byte[data.length + 1];
            payload[0] = (byte) status;
            System.arraycopy(data, 0, payload, 1, data.length);
            send(KIND_RESPONSE, code, payload);
        }

        private void event(int code, byte[] payload) throws IOException {
            send(KIND_EVENT, code, payload);
        }

        private void send(int kind, int code, byte[] payload) throws IOException {
            byte[] frame = new byte[payload.length + 6];
            frame[0] = STX;
            frame[1] = (byte) kind;
            frame[2] = (byte) code;
            frame[3] = (byte) (payload.length >> 8);
            frame[4] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 5, payload.length);
            byte check = 0;
            for (int i = 1; i < frame.length - 1; i++) {
                check ^= frame[i];
            }
            frame[frame.length - 1] = check;
            mOut.write(frame);
            mOut.flush();
        }
    }

    /**
     * The record's TLVs of the given tags, in the order asked; tags it lacks are left out.
     */
    private static byte[] select(Map<Integer, byte[]> record, List<Integer> tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (record != null) {
            for (int tag : tags) {
                if (record.containsKey(tag)) {
                    writeTlv(out, tag, record.get(tag));
                }
            }
        }
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if ((tag >>> 8) != 0) {
            out.write(tag >>> 8);
        }
        out.write(tag & 0xFF);
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length <= 0xFF) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
    }

    /**
     * The tags listed one after the other from offset on.
     */
    private static List<Integer> parseTags(byte[] data, int offset) {
        List<Integer> tags = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        while (buffer.hasRemaining()) {
            tags.add(readTag(buffer));
        }
        return tags;
    }

    private static Map<Integer, byte[]> parseTlv(byte[] data, int offset) {
        Map<Integer, byte[]> tlvs = new LinkedHashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data, offset, data.length - offset);
        while (buffer.hasRemaining()) {
            int tag = readTag(buffer);
            int first = buffer.get() & 0xFF;
            int length = first;
            if (first > 0x80) {
                int count = first & 0x7F;
                length = 0;
                while (count-- > 0) {
                    length = (length << 8) | (buffer.get() & 0xFF);
                }
            }
            if (first == 0x80 || length > buffer.remaining()) {
                throw new IllegalArgumentException("Bad TLV length");
            }
            byte[] value = new byte[length];
            buffer.get(value);
            tlvs.put(tag, value);
        }
        return tlvs;
    }

    /**
     * One tag: a first byte whose low five bits are all set continues while bit 8 of the next is set.
     */
    private static int readTag(ByteBuffer buffer) {
        int tag = buffer.get() & 0xFF;
        if ((tag & 0x1F) == 0x1F) {
            int next;
            do {
                next = buffer.get() & 0xFF;
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }
        return tag;
    }

    private static Calendar parseClock(byte[] data) {
        if (data.length != 6) {
            throw new IllegalArgumentException("SET_RTC needs 6 bytes");
        }
        int[] f = new int[6];
        for (int i = 0; i < 6; i++) {
            int high = (data[i] >> 4) & 0x0F;
            int low = data[i] & 0x0F;
            if (high > 9 || low > 9) {
                throw new IllegalArgumentException("Not BCD");
            }
            f[i] = high * 10 + low;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(false);
        calendar.clear();
        calendar.set(2000 + f[0], f[1] - 1, f[2], f[3], f[4], f[5]);
        calendar.getTimeInMillis(); // checks the fields
        return calendar;
    }

    private static int toInt(byte[] value) {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    private static byte bcd(int twoDigits) {
        return (byte) (((twoDigits / 10) << 4) | (twoDigits % 10));
    }

    private static byte[] bcd(int number, int length) {
        byte[] result = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            result[i] = bcd(number % 100);
            number /= 100;
        }
        return result;
    }
}
