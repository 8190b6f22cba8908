package com.mirivo.bluecashSDK.sdk;

/**
 * The fiscal printer answered, but reported a failure: an error code in the reply data, or a
 * status bit that is marked critical. A broken or missing reply is an IOException instead.
 */
public class FiscalException extends Exception {

    private final int errorCode;
    private final byte[] statusBytes;

    /**
     * errorCode is 0 when only a critical status bit failed the command.
     */
    public FiscalException(int errorCode, byte[] statusBytes, String message) {
        super(message);
        this.errorCode = errorCode;
        this.statusBytes = statusBytes;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The status bytes of the reply that failed, as the printer sent them.
     */
    public byte[] getStatusBytes() {
        return statusBytes;
    }
}
