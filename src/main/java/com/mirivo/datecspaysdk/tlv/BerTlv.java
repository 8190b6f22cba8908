package com.mirivo.datecspaysdk.tlv;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.List;

/**
 * One BER-TLV data object: a tag, a definite length and the value bytes.
 */
public class BerTlv {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final Tag tag;
    private final byte[] value;

    public BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public BerTlv(int tag, byte[] value) {
        this(new Tag(tag), value);
    }

    public static BerTlv create(Tag tag, byte[] value) {
        return new BerTlv(tag, value);
    }

    /**
     * Reads one object at the buffer's position and moves past it. A first tag byte whose low five
     * bits are all set is followed by more tag bytes, up to and including the first one with bit 8
     * clear. The length is one byte below 0x80, or 0x81..0x84 followed by that many length bytes.
     *
     * @throws IllegalArgumentException when the length is indefinite, too long or beyond the buffer.
     */
    public static BerTlv create(ByteBuffer buffer) {
        int first = buffer.get() & 0xFF;
        int tag = first;
        if ((first & 0x1F) == 0x1F) {
            int next;
            do {
                next = buffer.get() & 0xFF;
                tag = (tag << 8) | next;
            } while ((next & 0x80) != 0);
        }

        int length = buffer.get() & 0xFF;
        if (length > 0x80) {
            int count = length & 0x7F;
            if (count > 4) {
                throw new IllegalArgumentException("Invalid TLV length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer.get() & 0xFF);
            }
        } else if (length == 0x80) {
            throw new IllegalArgumentException("Indefinite TLV length");
        }
        if (length < 0 || length > buffer.remaining()) {
            throw new IllegalArgumentException("TLV length " + length + " beyond the data");
        }

        byte[] value = new byte[length];
        buffer.get(value);
        return new BerTlv(tag, value);
    }

    /**
     * Tag, length and value. The length takes the short form below 128 and the long form
     * (0x81 xx, 0x82 xx xx, ...) from 128 on.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tagBytes = tag.getBytes();
        out.write(tagBytes, 0, tagBytes.length);

        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     * The value bytes as one unsigned big-endian number, e.g. 00 00 04 E2 gives 1250. More than
     * four bytes keep only the low 32 bits.
     */
    public int getValueInt() {
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * The value decoded with the platform default charset.
     */
    public String getValueString() {
        return new String(value, Charset.defaultCharset());
    }

    /**
     * The value decoded with the named charset, e.g. "Cp1251".
     */
    public String getValueString(String charset) {
        return new String(value, Charset.forName(charset));
    }

    /**
     * The value bytes as uppercase hex, two characters a byte.
     */
    public String getValueHexString() {
        char[] chars = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            chars[i * 2] = HEX[(value[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[value[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * The objects encoded one after the other, in list order.
     */
    public static byte[] listToByteArray(List<BerTlv> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : list) {
            byte[] bytes = tlv.toByteArray();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }
}
