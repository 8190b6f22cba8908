/*
 * Exercises InternalPrinter against the FiscalManager module under Robolectric. Each test sends a
 * command number, a sequence number and data, then reads by sequence number and compares the
 * returned text or marker. Reflection reaches the module's static instance and its simulated
 * printer, and Robolectric's log shadow shows which info messages were logged.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.fiscal.FiscalManager;
import com.android.fiscal.FiscalSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InternalPrinterTest {

    private InternalPrinter printer;

    @Before
    public void setUp() throws Exception {
        // a fresh fiscal module: off, no socket open
        Field instance = FiscalManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Field.set takes a null target for a static field; clearing it keeps one test's turned-on
        // state or open socket out of the next.
        instance.set(null, null);
        printer = new InternalPrinter(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static FiscalManager module() {
        return FiscalManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static boolean logged(String info) {
        // The whole message must match exactly, so an entry under the Mitaka tag has to equal
        // showInfo: followed by the given text.
        return ShadowLog.getLogsForTag("Mitaka").stream().anyMatch(l -> l.msg.equals("showInfo: " + info));
    }

    @Test
    public void knownCommandGivesPrinterAnswer() {
        module().turnOn();
        printer.send(42, 1, "Сметка 1");
        assertEquals("Сметка 1", printer.read(1));
    }

    @Test
    public void readOfOtherSeqIsWrongSeq() {
        printer.send(62, 1, "");
        assertEquals("__wrong_seq__", printer.read(2));
        // Reading seq 2 did not use up the answer: seq 1 still reads back, as six two-digit groups
        // joined by dashes, a space and colons.
        assertTrue(printer.read(1).matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void answerToAnEarlierSendIsDropped() throws Exception {
        module().turnOn();
        Object simulatedPrinter = ReflectionHelpers.getField(module(), "printer");
        Thread first = new Thread(() -> printer.send(42, 1, "first"));
        // the printer holds back its answers while a second send finds the module busy
        synchronized (simulatedPrinter) {
            // Starts the first send, then polls every millisecond until the module reports status
            // 2, so the second send below meets it in that state.
            first.start();
            while (module().getStatus() != 2) Thread.sleep(1);
            printer.send(42, 2, "second");
        }
        first.join();
        // Once the lock is released the first send's answer arrives after seq 2 was sent, and the
        // test expects it not to count as the answer to seq 2.
        assertEquals("__waiting_answer__", printer.read(2));
    }

    @Test
    public void rejectedCommandGivesErrorLine() {
        printer.send(99, 1, "x");
        assertEquals("__error__\t1\t0200000000000000\tUnknown command 99", printer.read(1));
    }

    @Test
    public void moduleThatIsOffIsTurnedOnFirst() {
        assertEquals(0, module().getStatus());
        printer.send(74, 1, "");
        assertTrue(logged("Fiscal module turn-on..."));
        assertEquals("lines=0", printer.read(1));
        assertEquals(1, module().getStatus());
    }

    @Test
    public void busyModuleGetsNothing() throws Exception {
        module().turnOn();
        FiscalSocket held = module().openDevice();
        try {
            printer.send(42, 1, "x");
            assertTrue(logged("Fiscal module is busy..."));
            assertEquals("__waiting_answer__", printer.read(1));
        } finally {
            held.close();
        }
    }
}
