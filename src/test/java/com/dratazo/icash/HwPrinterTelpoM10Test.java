/*
 * Tests HwPrinterTelpoM10 against the service's ThermalPrinter class, whose static PAPER list
 * records each printed item and whose paper-out flag sets the status it reports; resetPrinter
 * clears both after every test.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;

import com.common.apiutil.DeviceServiceTest;
import com.common.apiutil.printer.ThermalPrinter2;
import com.common.apiutil.util.SystemUtil;
import com.common.service.printer.ThermalPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HwPrinterTelpoM10Test {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Its size shows up in the printed entry as "logo 384x100".
     */
    private final Bitmap logo = Bitmap.createBitmap(384, 100, Bitmap.Config.ARGB_8888);

    @After
    public void resetPrinter() {
        ThermalPrinter.setPaperOut(false);
        ThermalPrinter.PAPER.clear();
    }

    @Test
    public void printsTheBitmapAndCuts() {
        DeviceServiceTest.installService(activity);
        HwPrinterTelpoM10 printer = new HwPrinterTelpoM10(activity);
        // Building the printer already sets the print density to gray 5, which then appears with
        // the printed logo.
        assertEquals(5, ThermalPrinter.getGray());
        assertEquals(0, printer.printBmp(logo));
        printer.paperCut();
        assertEquals(Arrays.asList("logo 384x100 gray 5", "cut"), ThermalPrinter.PAPER);
        ThermalPrinter.setPaperOut(true);
        // A paper-out printer is reported as STATUS_NO_PAPER.
        assertEquals(ThermalPrinter2.STATUS_NO_PAPER, printer.checkStatus());
    }

    @Test
    public void printingWithoutPaperGivesFF() {
        DeviceServiceTest.installService(activity);
        ThermalPrinter.setPaperOut(true);
        // With no paper, printBmp gives 0xFF and puts nothing on PAPER.
        assertEquals(0xFF, new HwPrinterTelpoM10(activity).printBmp(logo));
        assertEquals(0, ThermalPrinter.PAPER.size());
    }

    @Test
    public void checkStatusWithoutServiceGivesFF() {
        SystemUtil.init(activity, "com.common.service");
        // Without the service installed, checkStatus also gives 0xFF.
        assertEquals(0xFF, new HwPrinterTelpoM10(activity).checkStatus());
    }
}
