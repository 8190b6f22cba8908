/*
 * Robolectric tests check that the device SDK's cash-drawer, peripheral-power, pin-control,
 * printer-type and module-info calls reach the classes under com.common.service once that package
 * is installed as a system app. Most tests first call installService, which registers the package
 * with the shadow package manager and then runs SystemUtil.init, so the SDK can find the service
 * before any module is built. The service-side classes keep static state, such as pin levels, the
 * drawer solenoid, the controller's fitted flag and its version. That state outlives a test, so
 * resetStandIns puts it back after each one. Some tests write private static fields of MoneyBox
 * and SystemUtil by reflection to steer which path the SDK takes.
 */
package com.common.apiutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.common.apiutil.moneybox.MoneyBox;
import com.common.apiutil.powercontrol.PowerControl;
import com.common.apiutil.powercontrol.PowerManager;
import com.common.apiutil.powercontrol.PowerManager.Peripheral;
import com.common.apiutil.util.StringUtil.DeviceModelEnum;
import com.common.apiutil.util.SystemUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What the host does: installs the service package as a system app, then the app inits the SDK. */
    public static void installService(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.common.service";
        info.applicationInfo = new ApplicationInfo();
        // FLAG_SYSTEM is what makes the package count: systemUtilWithoutServiceGivesTps900
        // installs the same name without it, and the SDK then loads none of its code.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getPackageManager()).installPackage(info);
        // init has to run after installPackage, because without the package in place getDeviceType
        // falls back to TPS900.
        SystemUtil.init(context, "com.common.service");
    }

    @After
    public void resetStandIns() {
        // Restores the fitted controller, the version "MCU 1.0" and a shut drawer, so the next
        // test starts from the same state whatever this one changed.
        com.common.service.power.PowerManager.setFitted(true);
        com.common.service.power.PowerManager.setVersion("MCU 1.0");
        com.common.service.power.MoneyBox.pushShut();
    }

    @Test
    public void drawerPulseReachesThePinAndStateReadsBack() {
        installService(app);
        MoneyBox.init(app);
        // After a timed open of 450 the solenoid reads 0 again, while getState still reports 1
        // (open).
        assertEquals(0, MoneyBox.open(450));
        assertEquals(0, com.common.service.power.MoneyBox.getSolenoid());
        assertEquals(1, MoneyBox.getState());
        assertEquals(0, MoneyBox.open());
        // open() with no duration drives pin 9 to 1, and close() brings it back to 0.
        assertEquals(1, com.common.service.power.PowerManager.level(9));
        assertEquals(0, MoneyBox.close());
        assertEquals(0, com.common.service.power.PowerManager.level(9));
        com.common.service.power.MoneyBox.pushShut();
        // pushShut makes the sensor read shut, so getState(1) gives 0.
        assertEquals(0, MoneyBox.getState(1));
    }

    @Test
    public void drawerUsesServiceClassWhenPowerManagerDoesNotOpen() {
        installService(app);
        com.common.service.power.PowerManager.setFitted(false);
        // With the controller not fitted and isPowerManagerModule cleared, init has to use the
        // service's own MoneyBox class; open(10) still gives 0 and the state reads open.
        ReflectionHelpers.setStaticField(MoneyBox.class, "isPowerManagerModule", false);
        MoneyBox.init(app);
        assertEquals(0, MoneyBox.open(10));
        assertEquals(1, MoneyBox.getState());
        assertEquals(0, com.common.service.power.MoneyBox.getSolenoid());

        // a controller that opens but reports no version drives no pins: the service class does
        ReflectionHelpers.setStaticField(MoneyBox.class, "clazz", null);
        com.common.service.power.PowerManager.setFitted(true);
        com.common.service.power.PowerManager.setVersion("");
        MoneyBox.init(app);
        // A fitted controller with an empty version is not used for pins either, so this open also
        // goes through the service class and still returns 0.
        assertEquals(0, MoneyBox.open(10));
    }

    @Test
    public void powerControlSwitchesTheServicePeripherals() {
        installService(app);
        PowerControl control = new PowerControl(app);
        assertEquals(0, control.nfcPower(1));
        // usbPower(2, 1) switches the service's "usb2" entry, which getPower then reads as 1.
        assertEquals(0, control.usbPower(2, 1));
        assertEquals(1, com.common.service.power.PowerControl.getPower("nfc"));
        assertEquals(1, com.common.service.power.PowerControl.getPower("usb2"));
        // irisPower gives 61447 here, while the nfc and usb calls above give 0.
        assertEquals(61447, control.irisPower(1));
    }

    @Test
    public void powerControlGives61448WhenTheServiceRejects() {
        installService(app);
        // A USB port number the service rejects gives 61448, a different code from the 61447 seen
        // for iris.
        assertEquals(61448, new PowerControl(app).usbPower(6, 1));
    }

    @Test
    public void powerManagerDrivesPinsAndReportsUpdate() throws Exception {
        installService(app);
        PowerManager manager = new PowerManager(app);
        // open has to come first; after it the controller reports a non-empty version.
        assertEquals(0, manager.open());
        assertTrue(!manager.getVersion().isEmpty());
        // USB3 lands on pin 2 and LAN on pin 10, as the level checks below confirm.
        assertEquals(0, manager.setPinLevel(new Peripheral[]{Peripheral.USB3, Peripheral.LAN}, new int[]{1, 1}));
        assertEquals(1, com.common.service.power.PowerManager.level(2));
        assertEquals(1, com.common.service.power.PowerManager.level(10));
        assertEquals(0, manager.getPinLevel(Peripheral.MONEYBOX_IN));
        // The reply holds the command byte 0x21 followed by the data byte 5.
        assertArrayEquals(new byte[]{0x21, 5}, manager.serialCommand(0x21, new byte[]{5}));
        File image = File.createTempFile("mcu", ".bin");
        Files.write(image.toPath(), new byte[]{1, 2});
        AtomicReference<Boolean> done = new AtomicReference<>();
        manager.moduleUpdate(image.getPath(), done::set);
        // done is read right after moduleUpdate returns, so the callback has already run with true
        // for the two-byte image.
        assertEquals(true, done.get());
    }

    @Test
    public void powerManagerReadsOnlyTheDrawerSensorPin() {
        installService(app);
        PowerManager manager = new PowerManager(app);
        manager.open();
        manager.setPinLevel(new Peripheral[]{Peripheral.USB1}, new int[]{1});
        // Only MONEYBOX_IN can be read: reading USB1 gives 61447, even though the write above set
        // pin 0 to 1.
        assertEquals(61447, manager.getPinLevel(Peripheral.USB1));
        assertEquals(61447, manager.setPinLevel(new Peripheral[]{Peripheral.MONEYBOX_IN}, new int[]{0}));
        // Writing the sensor pin, or a null peripheral, is refused with the same 61447.
        assertEquals(61447, manager.setPinLevel(new Peripheral[]{null}, new int[]{0}));
        assertEquals(1, com.common.service.power.PowerManager.level(0));
    }

    @Test
    public void systemUtilAnswersFromTheService() {
        installService(app);
        // With the service present the device reports M10 and an 80 mm USB printer, so the 5880
        // width is 80 and checkPrinter581 gives 0.
        assertEquals(DeviceModelEnum.M10.ordinal(), SystemUtil.getDeviceType());
        assertEquals(SystemUtil.PRINTER_80MM_USB_COMMON, SystemUtil.getPrinterType());
        assertTrue(SystemUtil.checkIs80mmCommonPrinter(app));
        assertEquals(80, SystemUtil.getPrinter5880());
        assertEquals(0, SystemUtil.checkPrinter581());
    }

    @Test
    public void systemUtilWithoutServiceGivesTps900() {
        SystemUtil.init(app, "com.common.service");
        assertEquals(DeviceModelEnum.TPS900.ordinal(), SystemUtil.getDeviceType());

        // an app installed under the service's name is not a system app: none of its code loads
        PackageInfo info = new PackageInfo();
        info.packageName = "com.common.service";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Clearing clazz makes the next init look the service up again instead of keeping the
        // earlier result.
        ReflectionHelpers.setStaticField(SystemUtil.class, "clazz", null);
        SystemUtil.init(app, "com.common.service");
        assertFalse(SystemUtil.isInstallServiceApk());
        // Without a usable service, getPrinterType answers -1.
        assertEquals(-1, SystemUtil.getPrinterType());
    }

    @Test
    public void moduleInfoNamesEachModule() {
        // Each module's getAllInformation is a JSON text naming its module; the power-control one
        // ends with its BuildTime field.
        assertTrue(com.common.apiutil.core.info.ModuleInfo.getAllInformation().startsWith("{\"ModuleName\": \"CORE\""));
        assertTrue(com.common.apiutil.printer.info.ModuleInfo.getAllInformation().contains("\"PRINTER\""));
        assertTrue(com.common.apiutil.powercontrol.info.ModuleInfo.getAllInformation().endsWith("\"BuildTime\": 1724147703009}"));
    }
}
