package com.mirivo.datecspaysdk;

/**
 * Told when the connection to the pinpad ends by itself (end of stream or an I/O error).
 */
public interface PinpadConnectionListener {

    void onDisconnect();
}
