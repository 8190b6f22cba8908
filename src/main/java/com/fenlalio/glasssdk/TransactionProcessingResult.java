/*
 * Integer result codes for transaction processing: 0 means success, and 1 to 7 mean cancelled,
 * declined, failed, device not activated, no data, invalid currency and invalid amount.
 */
package com.fenlalio.glasssdk;

public class TransactionProcessingResult {
    public static final int TRANSACTION_SUCCESS = 0;
    public static final int TRANSACTION_CANCELED =1;
    public static final int TRANSACTION_DECLINED =2;
    public static final int TRANSACTION_FAILED =3;
    public static final int DEVICE_NOT_ACTIVATED =4;
    public static final int NO_DATA_FOUND =5;
    public static final int INVALID_CURRENCY =6;
    public static final int INVALID_AMOUNT = 7;
}
