// Stand-in for the device's fiscal module socket (com.android.fiscal), used where the real fiscal
// module is not available: the two ends of the pipes to the simulated fiscal printer.
package com.android.fiscal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Closing releases the device at once and ends the printer's side of the connection.
 */
public class FiscalSocket {

    private final InputStream in;
    private final OutputStream out;
    private final Runnable onClose;
    private boolean closed = false;

    FiscalSocket(InputStream in, OutputStream out, Runnable onClose) {
        this.in = in;
        this.out = out;
        this.onClose = onClose;
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            out.close();
        } catch (IOException ignored) {
        }
        try {
            in.close();
        } catch (IOException ignored) {
        }
        onClose.run();
    }
}
