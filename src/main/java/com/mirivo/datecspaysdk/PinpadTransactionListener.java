package com.mirivo.datecspaysdk;

/**
 * Told when the pinpad has finished a transaction started with Pinpad.startTransaction.
 */
public interface PinpadTransactionListener {

    /**
     * @param data the result TLVs: DF05 result, and DF06 error code, DF07 reference number, DF08
     *             authorisation code, DF09 host code where they apply.
     */
    void onTransactionComplete(byte[] data);
}
