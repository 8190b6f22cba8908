/*
 * Builds each screen, runs its pending main-looper work, then walks the window's view tree
 * depth-first and prints every visible, non-empty text in tree order under the screen's class
 * name.
 */
package com.dratazo.icash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirivo.datecspaysdk.pinpad.PinpadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the Android host here (README: mvn -B test -Dtest=StartApp).
 * It installs the device service package that stubs/ plays, opens ICashActivity and PinpadActivity
 * and prints the texts each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        PackageInfo deviceService = new PackageInfo();
        deviceService.packageName = "com.common.service";
        deviceService.applicationInfo = new ApplicationInfo();
        // The package is flagged FLAG_SYSTEM and registered with the shadow package manager before
        // any activity is built, so it is already installed when ICashActivity starts.
        deviceService.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(deviceService);

        show(Robolectric.buildActivity(ICashActivity.class).setup().get());
        show(Robolectric.buildActivity(PinpadActivity.class).setup().get());
    }

    private static void show(Activity activity) {
        // Idling first runs the work the activity posted during setup, so texts set by that work
        // are in the views before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + activity.getClass().getSimpleName() + " ==" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden branch is
        // skipped whole; empty texts are skipped too.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
