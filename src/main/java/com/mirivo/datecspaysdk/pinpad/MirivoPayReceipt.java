package com.mirivo.datecspaysdk.pinpad;

/**
 * The last approved transaction, which the void and purchase-code screens start from. Amounts are
 * in hundredths.
 */
public class MirivoPayReceipt {

    private static int authorizedAmount;
    private static String authorizationID = "";
    private static String referenceNumber = "";

    /**
     * Two digits per byte, high nibble first, e.g. {0x00, 0x12, 0x34} gives "001234".
     */
    public static String bcdToString(byte[] bcd) {
        StringBuilder digits = new StringBuilder(bcd.length * 2);
        for (byte b : bcd) {
            digits.append((b >> 4) & 0x0F).append(b & 0x0F);
        }
        return digits.toString();
    }

    public static int getAuthorizedAmount() {
        return authorizedAmount;
    }

    public static String getAuthorizationID() {
        return authorizationID;
    }

    public static String getReferenceNumber() {
        return referenceNumber;
    }

    static void setApproved(int amount, String authorizationCode, String rrn) {
        authorizedAmount = amount;
        authorizationID = authorizationCode;
        referenceNumber = rrn;
    }
}
