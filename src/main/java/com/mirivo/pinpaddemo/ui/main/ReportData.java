/*
 * Accumulates report totals from card transaction records passed one at a time to add, each a run
 * of BER-TLV elements. add parses a record into a map keyed by tag, takes the currency name from
 * 0xDF27 and, when 0xDF10 is present, updates the per-scheme arrays and the counters chosen by the
 * transaction type. Amounts come from tags 0x81 and 0x9F04 as hex digit strings. The counters only
 * grow, and getTotal_amount derives the net total from them on each call.
 */
package com.mirivo.pinpaddemo.ui.main;

import com.mirivo.datecspaysdk.app.MirivoPayTags;
import com.mirivo.datecspaysdk.tlv.BerTlv;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class ReportData implements MirivoPayTags {
    private int purchase_count;
    private int purchase_amount;
    private int purchase_void_count;
    private int purchase_void_amount;
    private int cashback_count;
    private int cashback_amount;
    private int cashback_void_count;
    private int cashback_void_amount;
    private int purchase_cashback_count;
    private int purchase_cashback_amount;
    private int purchase_cashback_void_count;
    private int purchase_cashback_void_amount;
    private int total_amount;
    private String currencyName;
    /**
     * Nine slots indexed by the 0xDF79 value minus one; value 8 is folded into slot 4, so add
     * never writes slot 7, and a value outside 1 to 9 throws ArrayIndexOutOfBoundsException.
     */
    private int cardSchemeAmount[] = new int[9];
    private int cardSchemeCount[] = new int[9];
    private int cardSchemeAmountVoided[] = new int[9];

    public int getPurchase_count() {
        return purchase_count;
    }

    public int getPurchase_amount() {
        return purchase_amount;
    }

    public int getPurchase_void_count() {
        return purchase_void_count;
    }

    public int getPurchase_void_amount() {
        return purchase_void_amount;
    }

    public int getCashback_count() {
        return cashback_count;
    }

    public int getCashback_amount() {
        return cashback_amount;
    }

    public int getCashback_void_count() {
        return cashback_void_count;
    }

    public int getCashback_void_amount() {
        return cashback_void_amount;
    }

    public int getPurchase_cashback_count() {
        return purchase_cashback_count;
    }

    public int getPurchase_cashback_amount() {
        return purchase_cashback_amount;
    }

    public int getPurchase_cashback_void_count() {
        return purchase_cashback_void_count;
    }

    public int getPurchase_cashback_void_amount() {
        return purchase_cashback_void_amount;
    }

    public int getTotal_amount() {
        // Recomputed and stored on every call; e.g. purchases 1000, purchase voids 200, cashback
        // 500 and purchase-cashback 300 with no other voids give 800 + 500 + 300 = 1600.
        total_amount = (purchase_amount - purchase_void_amount) + (cashback_amount - cashback_void_amount) + (purchase_cashback_amount - purchase_cashback_void_amount);
        return total_amount;
    }

    public int getCardSchemeAmount(int index) {
        return cardSchemeAmount[index];
    }

    public int getCardSchemeCount(int index) {
        return cardSchemeCount[index];
    }

    /**
     * Returns the array itself, so writes by the caller change this report.
     */
    public int[] getCardSchemeAmount() {
        return cardSchemeAmount;
    }

    public int[] getCardSchemeCount() {
        return cardSchemeCount;
    }

    public int getCardSchemeAmountVoided(int index) {
        return cardSchemeAmountVoided[index];
    }

    public void add(byte[] data) {
        ByteBuffer buffIn = ByteBuffer.wrap(data);
        Map<Integer, BerTlv> tlvList = new HashMap<>();
        // Reads elements until the buffer is empty; when a tag repeats, the later element replaces
        // the earlier one in the map.
        while (true) {
            if (!buffIn.hasRemaining()) {
                break;
            }
            BerTlv tlv = BerTlv.create(buffIn);
            tlvList.put(tlv.getTag().toIntValue(), tlv);
        }
        // Each record carrying 0xDF27 replaces the currency name, so the latest one wins.
        if (tlvList.containsKey(0xDF27)) {
            currencyName = tlvList.get(0xDF27).getValueString();
        }
        // 0xDF10: transaction type, 0x81: amount, 0x9F04: cashback amount
        if (tlvList.containsKey(0xDF10)) {

            // Runs for every typed record before the switch, so types without a case still change
            // the scheme arrays.
            populateCardScheme(tlvList);

            // Type 2 adds the cashback to the amount. Type 7 counts as a purchase void without
            // 0x9F04, and as a purchase-cashback void with it. Other types, such as 9, change only
            // the scheme arrays.
            switch (tlvList.get(0xDF10).getValueInt()) {
                case DTAG_PURCAHSE:
                case DTAG_PURCHASE_REFERENCE:
                case DTAG_PURCHASE_CODE:
                    purchase_count++;
                    // Integer.decode turns the hex text into an int, e.g. "000003E8" gives 1000;
                    // values above 0x7FFFFFFF throw NumberFormatException, and a record without
                    // 0x81 throws NullPointerException from get.
                    purchase_amount = purchase_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                    break;
                case DTAG_CASH_ADVANCE:
                    cashback_count++;
                    cashback_amount = cashback_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                    break;
                case DTAG_PURCHASE_CASHBACK:
                    purchase_cashback_count++;
                    purchase_cashback_amount = purchase_cashback_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                    if (tlvList.containsKey(0x9F04)) {
                        // E.g. 0x81 of 1000 and 0x9F04 of 200 raise purchase_cashback_amount by
                        // 1200.
                        purchase_cashback_amount = purchase_cashback_amount + Integer.decode("0x" + tlvList.get(0x9F04).getValueHexString());
                    }
                    break;
                case DTAG_VOID_PURCHASE:
                    if (!tlvList.containsKey(0x9F04)) {
                        purchase_void_count++;
                        purchase_void_amount = purchase_void_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                    } else {
                        purchase_cashback_void_count++;
                        purchase_cashback_void_amount = purchase_cashback_void_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString())
                                + Integer.decode("0x" + tlvList.get(0x9F04).getValueHexString());
                    }
                    break;
                // The cashback void counters change only in this case.
                case DTAG_VOID_CASH_ADVANCE:
                    cashback_void_count++;
                    cashback_void_amount = cashback_void_amount + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                    break;
            }
        }

    }

    // 0xDF79: card scheme index (1-based)
    private void populateCardScheme(Map<Integer, BerTlv> tlvList) {
        if (tlvList.containsKey(0xDF79)) {
            int index = tlvList.get(0xDF79).getValueInt() - 1;
            // Scheme value 8 (index 7) shares slot 4 with scheme value 5.
            if (index == 7) {
                index = 4;
            }
            // The count rises only when 0x81 is present, but 0x9F04 is added either way; void
            // records are counted and summed here too, as well as in cardSchemeAmountVoided below.
            if (tlvList.containsKey(0x81)) {
                cardSchemeCount[index] = (cardSchemeCount[index] + 1);
                cardSchemeAmount[index] = cardSchemeAmount[index] + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
            }
            if (tlvList.containsKey(0x9F04)) {
                cardSchemeAmount[index] = cardSchemeAmount[index] + Integer.decode("0x" + tlvList.get(0x9F04).getValueHexString());
            }
        }

        if (tlvList.containsKey(0xDF79)) {
            // Voided amounts go to the same slot as the amounts above, 8 to slot 4 included.
            int index = tlvList.get(0xDF79).getValueInt() - 1;
            if (index == 7) {
                index = 4;
            }
            // Authorization voids are added here as well, though the switch in add has no case for
            // DTAG_VOID_AUTHORIZATION.
            if (tlvList.get(0xDF10).getValueInt() == DTAG_VOID_PURCHASE ||
                    tlvList.get(0xDF10).getValueInt() == DTAG_VOID_AUTHORIZATION ||
                    tlvList.get(0xDF10).getValueInt() == DTAG_VOID_CASH_ADVANCE) {
                // E.g. a void with 0x81 of 500 and 0x9F04 of 100 adds 600 to the slot's voided
                // amount.
                cardSchemeAmountVoided[index] = cardSchemeAmountVoided[index] + Integer.decode("0x" + tlvList.get(0x81).getValueHexString());
                if (tlvList.containsKey(0x9F04)) {
                    cardSchemeAmountVoided[index] = cardSchemeAmountVoided[index] + Integer.decode("0x" + tlvList.get(0x9F04).getValueHexString());
                }
            }
        }
    }

    public String getCurrencyName() {
        return currencyName;
    }
}
