package com.mirivo.datecspaysdk;

import java.io.IOException;

/**
 * A request the pinpad answered with a non-zero status. The status is the error code, e.g. 8 after
 * the last report record.
 */
public class PinpadException extends IOException {

    private final int errorCode;

    public PinpadException(int errorCode) {
        super("Pinpad error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
