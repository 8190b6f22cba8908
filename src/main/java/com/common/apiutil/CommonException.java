package com.common.apiutil;

/**
 * Thrown by the device wrappers when the device service cannot be reached or reports a failure.
 */
public class CommonException extends Exception {

    public CommonException(String message) {
        super(message);
    }

    public CommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
