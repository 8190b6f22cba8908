package com.mirivo.bluecashSDK.sdk.model;

import com.mirivo.bluecashSDK.sdk.FiscalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Fiscal printer driver speaking the project's printer protocol over a pair of streams.
 *
 * <pre>
 * request: SOH LEN_HI LEN_LO SEQ CMD DATA[LEN] CS ETX
 * reply:   SOH LEN_HI LEN_LO SEQ CMD DATA[LEN] STATUS[8] CS ETX
 * </pre>
 * <ul>
 * <li>SOH = 0x01, ETX = 0x03. LEN is the number of DATA bytes, big-endian (STATUS not counted).</li>
 * <li>SEQ runs 1..255 and then wraps to 1; every command takes the next one. CMD is the command
 * number 0..255. The reply echoes both.</li>
 * <li>CS is the low byte of the sum of all bytes from LEN_HI up to the byte before CS.</li>
 * <li>DATA is text in the charset given to the constructor. Reply DATA is
 * "&lt;error code&gt;\t&lt;answer&gt;": code 0 means done and the answer is the command's result;
 * any other code is the printer's error and the answer says what went wrong.</li>
 * <li>STATUS is 8 bytes of status bits; setCriticalStatus marks the bits (row = byte, column =
 * bit) that fail a command.</li>
 * </ul>
 * The whole reply must arrive within {@link #TIMEOUT_MS}. A missing, broken or mismatched reply
 * (frame, checksum, SEQ/CMD echo) throws IOException; an error code or a critical status bit
 * throws FiscalException.
 */
public class FMP_P6X_BGR {

    public static final int STATUS_BYTES = 8;
    public static final int TIMEOUT_MS = 2000;
    static final int SOH = 0x01;
    static final int ETX = 0x03;

    private final InputStream in;
    private final OutputStream out;
    private final Charset charset;
    private boolean[][] criticalStatus;
    private int seq = 0;

    public FMP_P6X_BGR(InputStream in, OutputStream out, Charset charset) {
        this.in = in;
        this.out = out;
        this.charset = charset;
    }

    /**
     * Row = status byte, column = bit number. Null checks no bits.
     */
    public void setCriticalStatus(boolean[][] criticalStatus) {
        this.criticalStatus = criticalStatus;
    }

    /**
     * Command 74: reads the printer status. Returns the printer's answer text.
     */
    public String command74Variant0Version0() throws IOException, FiscalException {
        return customCommand(74, "");
    }

    /**
     * Sends one command and returns the answer part of the reply's data.
     */
    public String customCommand(int cmd, String data) throws IOException, FiscalException {
        byte[] bytes = (data == null ? "" : data).getBytes(charset);
        if (cmd < 0 || cmd > 255 || bytes.length > 0xFFFF) {
            throw new UnsupportedOperationException("Command " + cmd + " with " + bytes.length
                    + " data bytes does not fit a frame");
        }
        seq = seq % 255 + 1;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(SOH);
        frame.write(bytes.length >> 8);
        frame.write(bytes.length & 0xFF);
        frame.write(seq);
        frame.write(cmd);
        frame.write(bytes, 0, bytes.length);
        frame.write(checksum(frame.toByteArray(), 1));
        frame.write(ETX);
        out.write(frame.toByteArray());
        out.flush();
        return readReply(cmd);
    }

    private String readReply(int cmd) throws IOException, FiscalException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        if (readByte(deadline) != SOH) {
            throw new IOException("Bad reply: no frame start");
        }
        byte[] head = new byte[4];
        readFully(head, deadline);
        int len = (head[0] & 0xFF) << 8 | (head[1] & 0xFF);
        byte[] body = new byte[len + STATUS_BYTES];
        readFully(body, deadline);
        int cs = readByte(deadline);
        if (readByte(deadline) != ETX) {
            throw new IOException("Bad reply: no frame end");
        }
        if (((checksum(head, 0) + checksum(body, 0)) & 0xFF) != cs) {
            throw new IOException("Bad reply: checksum mismatch");
        }
        int replySeq = head[2] & 0xFF;
        int replyCmd = head[3] & 0xFF;
        if (replySeq != seq || replyCmd != cmd) {
            throw new IOException("Bad reply: seq " + replySeq + " cmd " + replyCmd
                    + " for seq " + seq + " cmd " + cmd);
        }
        String text = new String(body, 0, len, charset);
        byte[] status = Arrays.copyOfRange(body, len, body.length);
        int tab = text.indexOf('\t');
        int code;
        try {
            code = Integer.parseInt(text.substring(0, Math.max(tab, 0)));
        } catch (NumberFormatException e) {
            throw new IOException("Bad reply: no error code in \"" + text + "\"");
        }
        String answer = text.substring(tab + 1);
        if (code != 0) {
            throw new FiscalException(code, status, answer);
        }
        checkCriticalStatus(status);
        return answer;
    }

    private void checkCriticalStatus(byte[] status) throws FiscalException {
        if (criticalStatus == null) {
            return;
        }
        for (int i = 0; i < Math.min(status.length, criticalStatus.length); i++) {
            for (int bit = 0; bit < Math.min(8, criticalStatus[i].length); bit++) {
                if (criticalStatus[i][bit] && (status[i] >> bit & 1) != 0) {
                    throw new FiscalException(0, status, "Critical status: byte " + i + " bit " + bit);
                }
            }
        }
    }

    /**
     * Low byte of the sum of bytes[from..].
     */
    private static int checksum(byte[] bytes, int from) {
        int sum = 0;
        for (int i = from; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    private void readFully(byte[] buf, long deadline) throws IOException {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) readByte(deadline);
        }
    }

    private int readByte(long deadline) throws IOException {
        while (in.available() == 0) {
            if (System.currentTimeMillis() > deadline) {
                throw new IOException("No reply from the fiscal printer");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the fiscal printer");
            }
        }
        int b = in.read();
        if (b < 0) {
            throw new IOException("Fiscal printer connection closed");
        }
        return b;
    }

    /**
     * Closes both streams; errors on closing are ignored.
     */
    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
