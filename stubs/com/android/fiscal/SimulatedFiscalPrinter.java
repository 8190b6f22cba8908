// Stand-in for the fiscal printer inside the device's fiscal module, used where the real printer is
// not available: it answers the frames of FMP_P6X_BGR's protocol (see that class) on a thread of
// its own behind piped streams.
package com.android.fiscal;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Commands: 74 status (answer "lines=N", the lines printed since power-on), 62 date and time
 * (answer "dd-MM-yy HH:mm:ss" of the printer's clock), 42 print text (prints the data as one line
 * and answers it back; empty data is a syntax error). The status bytes describe the last command:
 * an unknown command sets byte 0 bit 1 and answers error code 1, a syntax error sets byte 0 bit 0
 * and answers error code 2. A frame with a bad checksum or end is dropped without an answer.
 */
class SimulatedFiscalPrinter {

    private static final String TAG = "FiscalPrinterSim";
    static final int CMD_PRINT_TEXT = 42;
    static final int CMD_DATE_TIME = 62;
    static final int CMD_STATUS = 74;
    static final int ERR_UNKNOWN_COMMAND = 1;
    static final int ERR_SYNTAX = 2;
    private static final int SOH = 0x01;
    private static final int ETX = 0x03;
    private static final Charset CP1251 = Charset.forName("cp1251");

    private final byte[] status = new byte[8];
    private int linesPrinted = 0;

    /**
     * Opens a connection: the printer serves it until the host closes its output.
     */
    FiscalSocket connect(Runnable onClose) throws IOException {
        PipedOutputStream hostOut = new PipedOutputStream();
        PipedInputStream printerIn = new PipedInputStream(hostOut, 4096);
        PipedInputStream hostIn = new PipedInputStream(4096);
        PipedOutputStream printerOut = new PipedOutputStream(hostIn);
        Thread thread = new Thread(() -> serve(printerIn, printerOut), TAG);
        thread.setDaemon(true);
        thread.start();
        return new FiscalSocket(hostIn, hostOut, onClose);
    }

    private void serve(InputStream in, OutputStream out) {
        DataInputStream din = new DataInputStream(in);
        try {
            int b;
            while ((b = din.read()) >= 0) {
                if (b != SOH) {
                    continue;
                }
                byte[] head = new byte[4];
                din.readFully(head);
                byte[] data = new byte[(head[0] & 0xFF) << 8 | (head[1] & 0xFF)];
                din.readFully(data);
                int cs = din.readUnsignedByte();
                int etx = din.readUnsignedByte();
                if (etx != ETX || cs != ((sum(head) + sum(data)) & 0xFF)) {
                    Log.w(TAG, "broken frame dropped");
                    continue;
                }
                out.write(answer(head[2] & 0xFF, head[3] & 0xFF, new String(data, CP1251)));
                out.flush();
            }
        } catch (IOException e) {
            // the host closed the connection
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private synchronized byte[] answer(int seq, int cmd, String data) {
        Arrays.fill(status, (byte) 0);
        int code = 0;
        String text;
        switch (cmd) {
            case CMD_STATUS:
                text = "lines=" + linesPrinted;
                break;
            case CMD_DATE_TIME:
                text = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US).format(new Date());
                break;
            case CMD_PRINT_TEXT:
                if (data.isEmpty()) {
                    status[0] |= 0x01;
                    code = ERR_SYNTAX;
                    text = "Syntax error: no text to print";
                } else {
                    linesPrinted++;
                    Log.i(TAG, "print: " + data);
                    text = data;
                }
                break;
            default:
                status[0] |= 0x02;
                code = ERR_UNKNOWN_COMMAND;
                text = "Unknown command " + cmd;
        }
        byte[] body = (code + "\t" + text).getBytes(CP1251);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(SOH);
        frame.write(body.length >> 8);
        frame.write(body.length & 0xFF);
        frame.write(seq);
        frame.write(cmd);
        frame.write(body, 0, body.length);
        frame.write(status, 0, status.length);
        byte[] bytes = frame.toByteArray();
        frame.write((sum(bytes) - SOH) & 0xFF);
        frame.write(ETX);
        return frame.toByteArray();
    }

    private static int sum(byte[] bytes) {
        int sum = 0;
        for (byte b : bytes) {
            sum += b & 0xFF;
        }
        return sum;
    }
}
