/*
 * Checks MediaUi's start-up permission flow without the Streaming helper, so no camera is plugged
 * in and no permission is granted beforehand. The activity first requests WRITE_EXTERNAL_STORAGE
 * and, once that result arrives, RECORD_AUDIO. The test answers each request through
 * onRequestPermissionsResult with the request code taken from the last request.
 */
package com.example.usbstream;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void asksForStorageThenAudioShowsTheIdleColourAndADenialLeavesTheStreamStopped() {
        ActivityController<MediaUi> controller = Robolectric.buildActivity(MediaUi.class).setup();
        MediaUi ui = controller.get();

        PermissionsRequest request = shadowOf(ui).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granting in the shadow as well keeps the application's permission state in step with the
        // granted result delivered next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ui.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        request = shadowOf(ui).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        ui.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        // A denied audio permission leaves pr null and the stream unconnected; idling the main
        // looper lets the idle colour be drawn, and the button stays on camera_on.
        assertNull(ui.pr);
        assertFalse(MediaUi.connected);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Streaming.screen(ui)).getDescription().contains(Streaming.IDLE));
        assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(ui));
        controller.destroy();
    }
}
