package com.common.callback;

/**
 * Receives the data a serial reader sends.
 */
public interface IRSReaderListener {

    void onRecvData(byte[] data);
}
