package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.example.usbstream.stubs.ShadowDisplaySurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    private static final String IDLE = "draw color " + Color.rgb(0x1E, 0x90, 0xFF);
    private Streaming streaming;

    @After
    public void stop() {
        streaming.finish();
    }

    /** Starts streaming and recording; returns the recorder. */
    private ShadowMediaRecorder record() throws Exception {
        Streaming.writeFrames(150, 0);
        streaming = new Streaming();
        Streaming.waitFor(() -> MediaUi.connected);
        streaming.ui.findViewById(R.id.recordButton).performClick();
        VideoRecorder vr = ReflectionHelpers.getField(streaming.ui, "vr");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(vr, "mMediaRecorder"));
    }

    private Thread[] workers() {
        return new Thread[]{ReflectionHelpers.getField(streaming.ui, "thVP"),
                ReflectionHelpers.getField(streaming.ui, "thGC"),
                ReflectionHelpers.getField(streaming.ui, "thPR")};
    }

    private static void waitForEnd(Thread[] workers) throws InterruptedException {
        for (Thread worker : workers) {
            Streaming.waitFor(() -> !worker.isAlive());
        }
    }

    private Bitmap screen() {
        return ((ShadowDisplaySurfaceView) Shadow.extract(streaming.ui.sv)).getScreen();
    }

    /** How many preview frames were drawn onto the screen. */
    private static int framesShown(Bitmap screen) {
        return shadowOf(screen).getDescription().split("Bitmap \\(512 x 408\\)", -1).length - 1;
    }

    @Test
    public void detachStopsWorkersAndRecordingAndShowsIdleThenAttachStreamsAgain() throws Exception {
        ShadowMediaRecorder recorder = record();
        Thread[] workers = workers();
        MediaUi detached = streaming.ui;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MediaUi.connected);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        waitForEnd(workers);
        Bitmap screen = screen();
        Streaming.waitFor(() -> shadowOf(screen).getDescription().endsWith(IDLE));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        int gray = Streaming.gray(64, 36);
        Streaming.waitFor(() -> streaming.controller.get() != detached && MediaUi.showPreview[0] != null
                && MediaUi.showPreview[0].getPixel(0, 0) == (0xFF000000 | gray * 0x010101));
        assertTrue(detached.isDestroyed());
    }

    @Test
    public void pauseKeepsFramesFromTheScreenUntilResume() throws Exception {
        Streaming.writeFrames(150, 0);
        streaming = new Streaming();
        Bitmap screen = screen();
        Streaming.waitFor(() -> framesShown(screen) > 0);

        streaming.controller.pause();
        Thread.sleep(100);
        int shown = framesShown(screen);
        Thread.sleep(400);
        assertEquals(shown, framesShown(screen));

        streaming.controller.resume();
        Streaming.waitFor(() -> framesShown(screen) > shown);
    }

    @Test
    public void destroyFinishesTheRecordingStopsEveryWorkerAndUnregistersTheReceiver() throws Exception {
        ShadowMediaRecorder recorder = record();
        Thread[] workers = workers();
        streaming.finish();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        waitForEnd(workers);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).isEmpty());
    }
}
