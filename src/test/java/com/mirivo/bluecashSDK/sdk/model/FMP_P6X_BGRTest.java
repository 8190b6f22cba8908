/*
 * Feeds FMP_P6X_BGR hand-built reply frames from an in-memory stream and throws away what it
 * writes, so only reply parsing is tested. A bad checksum or a foreign sequence number gives
 * IOException, and a reply status fails the command only where the critical status table marks it.
 */
package com.mirivo.bluecashSDK.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mirivo.bluecashSDK.sdk.FiscalException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class FMP_P6X_BGRTest {

    private static final Charset CP1251 = Charset.forName("cp1251");

    /** A reply frame; csDelta != 0 spoils the checksum. */
    private static void reply(ByteArrayOutputStream f, int seq, int cmd, String data, byte[] status, int csDelta) {
        byte[] d = data.getBytes(CP1251);
        int start = f.size();
        f.write(1);
        // The data length goes as two bytes, high first; write(int) keeps only the low 8 bits, so
        // 300 bytes of data give 0x01 then 0x2C.
        f.write(d.length >> 8);
        f.write(d.length);
        f.write(seq);
        f.write(cmd);
        f.write(d, 0, d.length);
        f.write(status, 0, 8);
        byte[] all = f.toByteArray();
        int sum = 0;
        // The checksum adds every byte after the leading 0x01 up to the last status byte; written
        // as one byte, only the sum's low 8 bits remain.
        for (int i = start + 1; i < all.length; i++) {
            sum += all[i] & 0xFF;
        }
        f.write(sum + csDelta);
        f.write(3);
    }

    private static FMP_P6X_BGR printer(ByteArrayOutputStream replies) {
        return new FMP_P6X_BGR(new ByteArrayInputStream(replies.toByteArray()), new ByteArrayOutputStream(), CP1251);
    }

    @Test(expected = IOException.class)
    public void checksumMismatchIsIOException() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        reply(f, 1, 42, "0\tok", new byte[8], 1);
        printer(f).customCommand(42, "ok");
    }

    @Test(expected = IOException.class)
    public void otherSequenceEchoIsIOException() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // The first command the printer sends is expected to carry sequence 1, so a reply echoing
        // 2 is rejected.
        reply(f, 2, 42, "0\tok", new byte[8], 0);
        printer(f).customCommand(42, "ok");
    }

    @Test
    public void onlyCriticalStatusBitIsFiscalException() throws Exception {
        byte[] harmless = {0, 0, 0, 0, 0x08, 0, 0, 0};
        byte[] critical = {0, 0, 0, 0, 0x20, 0, 0, 0};
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        reply(f, 1, 74, "0\tlines=0", harmless, 0);
        reply(f, 2, 74, "0\tlines=0", critical, 0);
        FMP_P6X_BGR fp = printer(f);
        boolean[][] table = new boolean[8][8];
        // Marks byte 4, bit 5: 0x20 is 1 << 5 and sets that bit, while 0x08 sets bit 3, which
        // stays unmarked.
        table[4][5] = true;
        fp.setCriticalStatus(table);
        assertEquals("lines=0", fp.command74Variant0Version0());
        try {
            fp.command74Variant0Version0();
            fail();
        } catch (FiscalException e) {
            assertEquals(0, e.getErrorCode());
            assertArrayEquals(critical, e.getStatusBytes());
        }
    }
}
