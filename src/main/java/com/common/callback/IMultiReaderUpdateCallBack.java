package com.common.callback;

/**
 * Told when a card reader firmware update has finished, and whether it succeeded.
 */
public interface IMultiReaderUpdateCallBack {

    void updateComplete(Boolean success);
}
