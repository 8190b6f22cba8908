/*
 * Checks ScannerActivity's camera permission handling under Robolectric. Without the permission
 * the activity asks for it and, when refused, closes with a toast; with it granted the preview is
 * shown, and since the host has no camera the activity finishes on its own.
 */
package com.dratazo.icash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.camera.view.PreviewView;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    @Test
    public void refusedPermissionClosesWithToast() {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Hands back a denial for the camera, as if the user refused the request made during
        // setup.
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission required", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * The host has no camera: the camera provider starts, the use cases and the ML Kit scanner are
     * built, binding finds no back camera and the screen closes.
     */
    @Test
    public void grantedPermissionOpensThePreviewAndClosesWithoutACamera() throws Exception {
        Robolectric.setupContentProvider(MlKitInitProvider.class);
        // Granting before the activity is built means setup finds the permission and makes no
        // request, as the null check below confirms.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertNotNull((PreviewView) activity.findViewById(R.id.previewView));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Waits at most 200 rounds of 50 ms, about ten seconds: background camera work runs during
        // each sleep, then whatever it posted to the main looper runs.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
