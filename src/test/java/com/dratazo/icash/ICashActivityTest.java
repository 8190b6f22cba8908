/*
 * Tests three things ICashActivity does for itself: looking up the device service each time it
 * starts, passing a tap-on-phone callback URI to tapOnPhone, and handing out a scanned barcode
 * just once.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.common.apiutil.util.SystemUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ICashActivityTest {

    @Test
    public void startLooksUpTheDeviceService() {
        Robolectric.buildActivity(ICashActivity.class).setup();
        // With no service package installed, starting the activity leaves isInstallServiceApk
        // false.
        assertFalse(SystemUtil.isInstallServiceApk());

        PackageInfo deviceService = new PackageInfo();
        deviceService.packageName = "com.common.service";
        deviceService.applicationInfo = new ApplicationInfo();
        deviceService.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(deviceService);
        Robolectric.buildActivity(ICashActivity.class).setup();
        // A second activity started after the system package is installed finds it, so the lookup
        // runs on every start.
        assertTrue(SystemUtil.isInstallServiceApk());
    }

    @Test
    public void callbackUriReachesTapOnPhone() throws Exception {
        Uri callback = Uri.parse("icashcallbackscheme://result?status=success&clientTransactionId=t-7");
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, callback), 0).activityInfo;
        assertEquals(ICashActivity.class.getName(), target.name);
        // The manifest sends the callback scheme to ICashActivity with singleTask launch mode, so
        // a later callback reaches the running activity as a new intent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        ActivityController<ICashActivity> controller = Robolectric.buildActivity(ICashActivity.class,
                new Intent(Intent.ACTION_VIEW, callback)).setup();
        JSONObject result = new JSONObject(controller.get().tapOnPhone.getResult());
        assertEquals("t-7", result.getString("clientTransactionId"));
        // The result holds the callback's query parameters, such as clientTransactionId "t-7",
        // along with ready set to true.
        assertTrue(result.getBoolean("ready"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("icashcallbackscheme://result?status=failure")));
        assertEquals("failure", new JSONObject(controller.get().tapOnPhone.getResult()).getString("status"));
        // The result is handed out once and reads "{}" afterwards.
        assertEquals("{}", controller.get().tapOnPhone.getResult());
    }

    @Test
    public void scannedCodeIsReadOnce() {
        ICashActivity.handleBarcode("4006381333931");
        assertEquals("4006381333931", ICashActivity.getBarcode());
        // getBarcode returns the stored code and clears it, so a second read gives an empty
        // string.
        assertEquals("", ICashActivity.getBarcode());
    }
}
