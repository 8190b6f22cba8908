package com.mirivo.datecspaysdk;

import android.util.Log;

import com.mirivo.datecspaysdk.tlv.BerTlv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Talks to the pinpad over a pair of streams.
 * <p>
 * Every message is one frame:
 * <pre>
 *   STX 0x02 | kind (1) | code (1) | length (2, big-endian) | payload (length) | check (1)
 * </pre>
 * where check is the XOR of every byte from kind to the end of the payload. Kinds: 0x10 request
 * (host to pinpad), 0x20 response (pinpad to host, same code as the request), 0x30 event (pinpad
 * to host, at any time).
 * <p>
 * A response payload starts with a status byte, 0 for OK; any other status fails the request with a
 * {@link PinpadException} carrying it. The rest of the payload is the response data. Requests go
 * one at a time and wait up to {@link #RESPONSE_TIMEOUT} ms for their response.
 * <p>
 * Requests:
 * <ul>
 * <li>0x01 PING, no payload.</li>
 * <li>0x02 START_TRANSACTION, payload type (1) | TLV data. The result comes later as event 0x82.</li>
 * <li>0x03 READ_TAGS, payload concatenated tag bytes; data: the current transaction's TLVs of those
 * tags.</li>
 * <li>0x04 CLOSE_TRANSACTION, no payload.</li>
 * <li>0x05 GET_REPORT, payload first (1: 1 = from the first record, 0 = the next one) | tag bytes;
 * data: one journal record's TLVs of those tags. Status 8 after the last record.</li>
 * <li>0x06 SET_RTC, payload 6 BCD bytes YY MM DD hh mm ss.</li>
 * <li>0x07 GET_INFO, no payload; data TLV: C1 model, C2 serial number, C3 version, C4 terminal ID
 * (ASCII), C5 menu type (1 byte).</li>
 * </ul>
 * Events: 0x81 UI (messageId, arg1, arg2, one byte each), 0x82 TRANSACTION_COMPLETE (TLV data),
 * 0x83 TRANSACTION_FINISH, 0x84 APPLICATION_SELECTION, 0x85 DCC_REQUEST, 0x86 PIN_REQUEST,
 * 0x87 ONLINE_AUTHORISATION_REQUEST (payload passed on as is).
 * <p>
 * Events are handed to the listeners on the reader thread.
 */
public class Pinpad {

    private static final String TAG = "Pinpad";

    public static final int STX = 0x02;

    public static final int KIND_REQUEST = 0x10;
    public static final int KIND_RESPONSE = 0x20;
    public static final int KIND_EVENT = 0x30;

    public static final int REQ_PING = 0x01;
    public static final int REQ_START_TRANSACTION = 0x02;
    public static final int REQ_READ_TAGS = 0x03;
    public static final int REQ_CLOSE_TRANSACTION = 0x04;
    public static final int REQ_GET_REPORT = 0x05;
    public static final int REQ_SET_RTC = 0x06;
    public static final int REQ_GET_INFO = 0x07;

    public static final int EVT_UI = 0x81;
    public static final int EVT_TRANSACTION_COMPLETE = 0x82;
    public static final int EVT_TRANSACTION_FINISH = 0x83;
    public static final int EVT_APPLICATION_SELECTION = 0x84;
    public static final int EVT_DCC_REQUEST = 0x85;
    public static final int EVT_PIN_REQUEST = 0x86;
    public static final int EVT_ONLINE_AUTHORISATION_REQUEST = 0x87;

    /**
     * Milliseconds a request waits for its response.
     */
    public static final int RESPONSE_TIMEOUT = 10000;

    /**
     * Card schemes in the pinpad's order. The pinpad's tag DF79 carries ordinal + 1.
     */
    public enum CardSchemeNames {
        VISA, MASTERCARD, MAESTRO, VPAY, AMEX, DINERS, JCB, AMEX_PIN, UNIONPAY;

        public static CardSchemeNames fromOrdinal(int ordinal) {
            CardSchemeNames[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                throw new IllegalArgumentException("Invalid card scheme " + ordinal);
            }
            return values[ordinal];
        }
    }

    /**
     * The EMV events the pinpad sends during a transaction.
     */
    public interface Emv2Listener {
        void onUpdateUserInterface(int messageId, int arg1, int arg2);

        void onTransactionFinish(byte[] data);

        void onApplicationSelection(byte[] data);

        void onDCCRequest(byte[] data);

        void onPinRequest(byte[] data);

        void onOnlineAuthorisationRequest(byte[] data);
    }

    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private final Thread mReader;

    private volatile PinpadConnectionListener mConnectionListener;
    private volatile Emv2Listener mEmv2Listener;
    private volatile PinpadTransactionListener mTransactionListener;

    private volatile long mLastReceived = System.currentTimeMillis();
    private volatile boolean mClosed;

    /**
     * Serialises the requests; mLock guards the hand-over of the response from the reader.
     */
    private final Object mRequestLock = new Object();
    private final Object mLock = new Object();
    private int mPendingCode = -1;
    private byte[] mResponse;
    private boolean mDisconnected;

    public Pinpad(InputStream inputStream, OutputStream outputStream) {
        mInputStream = inputStream;
        mOutputStream = outputStream;
        mReader = new Thread(this::readFrames, "PinpadReader");
        mReader.setDaemon(true);
        mReader.start();
    }

    public void setConnectionListener(PinpadConnectionListener listener) {
        mConnectionListener = listener;
    }

    public void setEmv2Listener(Emv2Listener listener) {
        mEmv2Listener = listener;
    }

    public void setTransactionListener(PinpadTransactionListener listener) {
        mTransactionListener = listener;
    }

    /**
     * Milliseconds since the last byte came from the pinpad (or since this object was made).
     */
    public long getIdleTime() {
        return System.currentTimeMillis() - mLastReceived;
    }

    public void ping() throws IOException {
        request(REQ_PING, new byte[0]);
    }

    /**
     * Starts a transaction of the given type. The pinpad answers at once; the outcome arrives later
     * through {@link PinpadTransactionListener#onTransactionComplete}.
     */
    public void startTransaction(int type, byte[] tlv) throws IOException {
        byte[] payload = new byte[1 + tlv.length];
        payload[0] = (byte) type;
        System.arraycopy(tlv, 0, payload, 1, tlv.length);
        request(REQ_START_TRANSACTION, payload);
    }

    /**
     * Appends to out the TLVs of the given tags that the pinpad has for the current transaction.
     */
    public void readTags(byte[] tags, ByteArrayOutputStream out) throws IOException {
        out.write(request(REQ_READ_TAGS, tags));
    }

    public void closeTransaction() throws IOException {
        request(REQ_CLOSE_TRANSACTION, new byte[0]);
    }

    /**
     * One journal record's TLVs of the given tags: the first record when first is true, else the
     * one after the last returned.
     *
     * @throws PinpadException with error code 8 after the last record.
     */
    public byte[] getReportTags(boolean first, byte[] tags) throws IOException {
        byte[] payload = new byte[1 + tags.length];
        payload[0] = (byte) (first ? 1 : 0);
        System.arraycopy(tags, 0, payload, 1, tags.length);
        return request(REQ_GET_REPORT, payload);
    }

    public void setRTC(Calendar calendar) throws IOException {
        int[] fields = {calendar.get(Calendar.YEAR) % 100, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
        byte[] payload = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            payload[i] = (byte) (((fields[i] / 10) << 4) | (fields[i] % 10));
        }
        request(REQ_SET_RTC, payload);
    }

    public PinpadInfo getPinpadInfo() throws IOException {
        PinpadInfo info = new PinpadInfo();
        ByteBuffer buffer = ByteBuffer.wrap(request(REQ_GET_INFO, new byte[0]));
        while (buffer.hasRemaining()) {
            BerTlv tlv = BerTlv.create(buffer);
            switch (tlv.getTag().toIntValue()) {
                case 0xC1:
                    info.model = tlv.getValueString("US-ASCII");
                    break;
                case 0xC2:
                    info.serialNumber = tlv.getValueString("US-ASCII");
                    break;
                case 0xC3:
                    info.version = tlv.getValueString("US-ASCII");
                    break;
                case 0xC4:
                    info.terminalID = tlv.getValueString("US-ASCII");
                    break;
                case 0xC5:
                    info.menuType = tlv.getValueInt();
                    break;
            }
        }
        return info;
    }

    /**
     * Closes both streams and stops the reader. A request still waiting fails with an IOException.
     * Safe to call more than once; the connection listener is not told.
     */
    public void close() {
        mClosed = true;
        try {
            mInputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing input", e);
        }
        try {
            mOutputStream.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing output", e);
        }
        mReader.interrupt();
        synchronized (mLock) {
            mDisconnected = true;
            mLock.notifyAll();
        }
    }

    /**
     * Sends one request and waits for the response with the same code.
     *
     * @return the response data after the status byte.
     */
    private byte[] request(int code, byte[] payload) throws IOException {
        synchronized (mRequestLock) {
            synchronized (mLock) {
                if (mDisconnected) {
                    throw new IOException("Connection is closed");
                }
                mPendingCode = code;
                mResponse = null;
            }

            try {
                mOutputStream.write(frame(KIND_REQUEST, code, payload));
                mOutputStream.flush();

                byte[] response;
                synchronized (mLock) {
                    // Counted in slices: only the response or the end of the connection wakes it.
                    int waited = 0;
                    while (mResponse == null && !mDisconnected) {
                        if (waited >= RESPONSE_TIMEOUT) {
                            throw new IOException("No response from pinpad");
                        }
                        try {
                            mLock.wait(100);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("Interrupted");
                        }
                        waited += 100;
                    }
                    if (mResponse == null) {
                        throw new IOException("Connection is closed");
                    }
                    response = mResponse;
                }

                if (response.length == 0) {
                    throw new IOException("Empty response");
                }
                if (response[0] != 0) {
                    throw new PinpadException(response[0] & 0xFF);
                }
                return Arrays.copyOfRange(response, 1, response.length);
            } finally {
                synchronized (mLock) {
                    mPendingCode = -1;
                    mResponse = null;
                }
            }
        }
    }

    private static byte[] frame(int kind, int code, byte[] payload) {
        byte[] frame = new byte[payload.length + 6];
        frame[0] = STX;
        frame[1] = (byte) kind;
        frame[2] = (byte) code;
        frame[3] = (byte) (payload.length >> 8);
        frame[4] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        int check = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = (byte) check;
        return frame;
    }

    private int readByte() throws IOException {
        int b = mInputStream.read();
        if (b < 0) {
            throw new EOFException("End of stream");
        }
        mLastReceived = System.currentTimeMillis();
        return b;
    }

    /**
     * The reader thread. Bytes before an STX are skipped; a frame with a wrong check is dropped.
     */
    private void readFrames() {
        try {
            while (!mClosed) {
                if (readByte() != STX) {
                    continue;
                }
                int kind = readByte();
                int code = readByte();
                int length = (readByte() << 8) | readByte();
                byte[] payload = new byte[length];
                int check = kind ^ code ^ (length >> 8) ^ (length & 0xFF);
                for (int i = 0; i < length; i++) {
                    payload[i] = (byte) readByte();
                    check ^= payload[i] & 0xFF;
                }
                if (readByte() != check) {
                    Log.w(TAG, "Frame check failed, code " + code);
                    continue;
                }
                dispatch(kind, code, payload);
            }
        } catch (IOException e) {
            if (!mClosed) {
                Log.w(TAG, "Connection lost", e);
            }
        } finally {
            synchronized (mLock) {
                mDisconnected = true;
                mLock.notifyAll();
            }
            PinpadConnectionListener listener = mConnectionListener;
            if (!mClosed && listener != null) {
                listener.onDisconnect();
            }
        }
    }

    private void dispatch(int kind, int code, byte[] payload) {
        if (kind == KIND_RESPONSE) {
            synchronized (mLock) {
                if (code == mPendingCode && mResponse == null) {
                    mResponse = payload;
                    mLock.notifyAll();
                } else {
                    Log.w(TAG, "Unexpected response " + code);
                }
            }
            return;
        }
        if (kind != KIND_EVENT) {
            Log.w(TAG, "Unknown frame kind " + kind);
            return;
        }

        try {
            Emv2Listener emv2 = mEmv2Listener;
            if (code == EVT_TRANSACTION_COMPLETE) {
                PinpadTransactionListener listener = mTransactionListener;
                if (listener != null) {
                    listener.onTransactionComplete(payload);
                }
            } else if (emv2 != null) {
                switch (code) {
                    case EVT_UI:
                        emv2.onUpdateUserInterface(uByte(payload, 0), uByte(payload, 1), uByte(payload, 2));
                        break;
                    case EVT_TRANSACTION_FINISH:
                        emv2.onTransactionFinish(payload);
                        break;
                    case EVT_APPLICATION_SELECTION:
                        emv2.onApplicationSelection(payload);
                        break;
                    case EVT_DCC_REQUEST:
                        emv2.onDCCRequest(payload);
                        break;
                    case EVT_PIN_REQUEST:
                        emv2.onPinRequest(payload);
                        break;
                    case EVT_ONLINE_AUTHORISATION_REQUEST:
                        emv2.onOnlineAuthorisationRequest(payload);
                        break;
                    default:
                        Log.w(TAG, "Unknown event " + code);
                }
            }
        } catch (RuntimeException e) {
            // A failing listener must not stop the reader.
            Log.e(TAG, "Listener failed on event " + code, e);
        }
    }

    private static int uByte(byte[] data, int index) {
        return index < data.length ? data[index] & 0xFF : 0;
    }
}
