package com.mirivo.datecspaysdk.tlv;

/**
 * A BER-TLV tag kept as the int of its bytes, e.g. 0x9F1C for the two bytes 9F 1C.
 */
public class Tag {

    private final int value;

    public Tag(int value) {
        this.value = value;
    }

    /**
     * The tag bytes, most significant first, without leading zero bytes: 0x81 gives 81, 0xDF7D
     * gives DF 7D.
     */
    public byte[] getBytes() {
        int count = 1;
        while (count < 4 && (value >>> (8 * count)) != 0) {
            count++;
        }
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            bytes[i] = (byte) (value >>> (8 * (count - 1 - i)));
        }
        return bytes;
    }

    public int toIntValue() {
        return value;
    }
}
