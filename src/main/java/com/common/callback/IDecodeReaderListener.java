package com.common.callback;

/**
 * Receives the data a barcode decoder reads.
 */
public interface IDecodeReaderListener {

    void onRecvData(byte[] data);
}
