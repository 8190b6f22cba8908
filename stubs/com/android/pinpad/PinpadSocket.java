// Stand-in for the device's pinpad connection (com.android.pinpad), used where the real pinpad
// hardware is not available: a pair of pipes to a SimulatedPinpad session thread.
package com.android.pinpad;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * One open connection. Closing it, or either of its streams, ends the session and frees the
 * pinpad for the next openPinpad at once.
 */
public class PinpadSocket {

    private final PinpadManager mManager;
    private final PipedInputStream mHostIn;
    private final PipedOutputStream mHostOut;
    private final PipedInputStream mDeviceIn;
    private final PipedOutputStream mDeviceOut;
    private final InputStream mInputStream;
    private final OutputStream mOutputStream;
    private boolean mClosed;

    PinpadSocket(PinpadManager manager, SimulatedPinpad device) throws IOException {
        mManager = manager;
        mHostOut = new PipedOutputStream();
        mDeviceIn = new PipedInputStream(mHostOut, 4096);
        mDeviceOut = new PipedOutputStream();
        mHostIn = new PipedInputStream(mDeviceOut, 4096);

        mInputStream = new FilterInputStream(mHostIn) {
            @Override
            public void close() {
                PinpadSocket.this.close();
            }
        };
        mOutputStream = new FilterOutputStream(mHostOut) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public void close() {
                PinpadSocket.this.close();
            }
        };
        device.startSession(mDeviceIn, mDeviceOut);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void close() {
        synchronized (this) {
            if (mClosed) {
                return;
            }
            mClosed = true;
        }
        // Closing the writing ends gives both readers their end of stream.
        closeQuietly(mHostOut);
        closeQuietly(mDeviceOut);
        closeQuietly(mHostIn);
        closeQuietly(mDeviceIn);
        mManager.release(this);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
