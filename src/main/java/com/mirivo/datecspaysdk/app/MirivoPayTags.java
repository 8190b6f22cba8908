package com.mirivo.datecspaysdk.app;

/**
 * Transaction types as the pinpad screens name them, and the pinpad tags the app asks for.
 */
public interface MirivoPayTags {

    int DTAG_PURCAHSE = 1;
    int DTAG_PURCHASE_CASHBACK = 2;
    int DTAG_PURCHASE_REFERENCE = 3;
    int DTAG_CASH_ADVANCE = 4;
    int DTAG_AUTHORIZATION = 5;
    int DTAG_PURCHASE_CODE = 6;
    int DTAG_VOID_PURCHASE = 7;
    int DTAG_VOID_CASH_ADVANCE = 8;
    int DTAG_VOID_AUTHORIZATION = 9;
    int DTAG_SEARCH_RECEIPT = 196;

    int TAG_DF7D_BCARD_CID1 = 0xDF7D;
    int TAG_DF7E_BCARD_CID2 = 0xDF7E;
    int TAG_DF7F_PIN_REQUIRE = 0xDF7F;
}
