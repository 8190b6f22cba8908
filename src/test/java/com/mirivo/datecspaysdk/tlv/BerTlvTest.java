/*
 * Round-trips BER-TLV records through BerTlv: a 300-byte value under the two-byte tag DF7D, whose
 * length takes the 82 01 2C form, then a four-byte value under tag 81, and a three-byte tag whose
 * middle byte continues it.
 */
package com.mirivo.datecspaysdk.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class BerTlvTest {

    @Test
    public void longLengthAndMultiByteTagRoundTrip() {
        byte[] value = new byte[300];
        // A nonzero last byte lets the value comparison catch a decode that drops or shifts the
        // final byte.
        value[299] = 0x2A;
        byte[] encoded = BerTlv.listToByteArray(Arrays.asList(
                new BerTlv(0xDF7D, value), BerTlv.create(new Tag(0x81), new byte[]{0, 0, 4, (byte) 0xE2})));

        // DF 7D, 82 01 2C (300), value; then 81 04 000004E2
        assertArrayEquals(new byte[]{(byte) 0xDF, 0x7D, (byte) 0x82, 0x01, 0x2C}, Arrays.copyOf(encoded, 5));
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        BerTlv first = BerTlv.create(buffer);
        BerTlv second = BerTlv.create(buffer);
        // Two reads drain the buffer exactly, so each create consumes only its own record.
        assertFalse(buffer.hasRemaining());
        assertEquals(0xDF7D, first.getTag().toIntValue());
        assertArrayEquals(value, first.getValue());
        assertEquals(0x81, second.getTag().toIntValue());
        // 0x04E2 is 4 × 256 + 226 = 1250.
        assertEquals(1250, second.getValueInt());
        assertEquals("000004E2", second.getValueHexString());
    }

    @Test
    public void tagWithContinuationBytes() {
        // 9F 81 02: the second byte has bit 8 set, so a third byte follows
        BerTlv tlv = BerTlv.create(ByteBuffer.wrap(new byte[]{(byte) 0x9F, (byte) 0x81, 0x02, (byte) 0x81, 0x01, 0x33}));
        assertEquals(0x9F8102, tlv.getTag().toIntValue());
        assertArrayEquals(new byte[]{(byte) 0x9F, (byte) 0x81, 0x02}, tlv.getTag().getBytes());
        // The single value byte 0x33 reads as 51.
        assertEquals(51, tlv.getValueInt());
    }
}
