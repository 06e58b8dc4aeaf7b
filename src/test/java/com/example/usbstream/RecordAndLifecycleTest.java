/*
 * Robolectric tests of recording and of MediaUi's lifecycle, driven through the Streaming helper,
 * which writes camera frames, starts the activity and logs the UI handler's messages. Most tests
 * start streaming and click the record button. They then read private fields by reflection to
 * reach the VideoRecorder, its MediaRecorder shadow and the worker threads, so renaming those
 * fields breaks the tests. Waiting goes through Streaming.waitFor, which pumps the main looper and
 * fails after ten seconds. The one-second sleeps step past the record button's click window. Each
 * test sets the streaming field, and the @After method destroys whatever activity its controller
 * holds at the end.
 */
package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.example.usbstream.stubs.UsbCamera;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordAndLifecycleTest {
    private Streaming streaming;

    /**
     * Runs after every test; finish skips an activity that is already destroyed, so a test that
     * destroys it itself still ends cleanly here.
     */
    @After
    public void stop() {
        streaming.finish();
    }

    /** Starts streaming and recording; returns the recorder. */
    private ShadowMediaRecorder record() throws Exception {
        // Writes 150 frames of the gray pattern with 0 in byte 4 before the activity starts
        // reading them.
        Streaming.writeFrames(150, 0);
        streaming = new Streaming();
        // A click only starts a recording once the camera is connected, as the permission test
        // shows, so the helper waits for the static flag first.
        Streaming.waitFor(() -> MediaUi.connected);
        streaming.ui.findViewById(R.id.recordButton).performClick();
        // vr and mMediaRecorder are private fields read by reflection after the click; without a
        // started recording the recorder field stays null, as StreamTest checks.
        VideoRecorder vr = ReflectionHelpers.getField(streaming.ui, "vr");
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(vr, "mMediaRecorder"));
    }

    /**
     * Reads the activity's three worker threads by reflection, so tests can wait for them to end
     * after a detach or a destroy.
     */
    private Thread[] workers() {
        return new Thread[]{ReflectionHelpers.getField(streaming.ui, "thVP"),
                ReflectionHelpers.getField(streaming.ui, "thGC"),
                ReflectionHelpers.getField(streaming.ui, "thPR")};
    }

    /**
     * Waits for each thread in turn; waitFor gives each up to ten seconds and fails the test by
     * assertion if one is still alive.
     */
    private static void waitForEnd(Thread[] workers) throws InterruptedException {
        for (Thread worker : workers) {
            Streaming.waitFor(() -> !worker.isAlive());
        }
    }

    /** How many preview frames were drawn onto the screen. */
    private static int framesShown(Bitmap screen) {
        // Each preview draw adds "Bitmap (512 x 408)" to the canvas description, so the count is
        // the number of pieces minus one; the limit of -1 keeps a trailing empty piece, so
        // "aBitmap (512 x 408)" gives two pieces and counts as one frame.
        return shadowOf(screen).getDescription().split("Bitmap \\(512 x 408\\)", -1).length - 1;
    }

    @Test
    public void recordsTheStreamUntilTheNextClick() throws Exception {
        ShadowMediaRecorder recorder = record();
        View button = streaming.ui.findViewById(R.id.recordButton);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        // 512 x 408 is the cropped preview size: the 640 x 480 frame less 64 columns and 36 rows
        // on each side.
        assertEquals(512, recorder.getVideoWidth());
        assertEquals(408, recorder.getVideoHeight());
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        assertEquals(25, recorder.getVideoFrameRate());
        // The output path is passed as the failure message, so a mismatch shows the actual name.
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().matches(".*/DCIM/videocapture/Video_Capture_\\d+\\.mp4"));
        // While recording, the button shows camera_off; camera_on returns once the recording ends.
        assertEquals(R.drawable.camera_off, Streaming.recordButtonImage(streaming.ui));
        button.performClick();
        assertEquals("a second click within a second is ignored", ShadowMediaRecorder.STATE_RECORDING, recorder.getState());

        // Each converted frame is drawn into the recorder's input surface.
        Bitmap frame = Bitmap.createBitmap(512, 408, Bitmap.Config.ARGB_8888);
        // Swapping the recorder's input surface for a mock whose hardware canvas draws into frame
        // lets the test see what the encoder would receive.
        Surface surface = mock(Surface.class);
        when(surface.lockHardwareCanvas()).thenReturn(new Canvas(frame));
        VideoRecorder vr = ReflectionHelpers.getField(streaming.ui, "vr");
        vr.mInputSurface.mSurface = surface;
        // previewPixel(100, 300) is gray(164, 336) = (164 + 672) & 0xFF = 68, so the wait ends
        // once 0xFF444444 appears there, showing that a cropped preview frame was drawn and
        // posted.
        Streaming.waitFor(() -> frame.getPixel(100, 300) == Streaming.previewPixel(100, 300));
        verify(surface, atLeastOnce()).unlockCanvasAndPost(any());

        // Sleeping past one second lets the next click through the window that ignored the earlier
        // one.
        Thread.sleep(1100);
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // Stopping also releases the input surface, and the mock must see exactly one release
        // call.
        verify(surface).release();
        assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));
    }

    @Test
    public void aClickBeforeTheCameraIsPermittedStartsNothingAndLeavesTheButtonFree() throws Exception {
        Streaming.writeFrames(150, 0);
        // Streaming(false) plugs the camera in with its USB permission revoked, so the activity
        // starts unconnected.
        streaming = new Streaming(false);
        View button = streaming.ui.findViewById(R.id.recordButton);
        // A click while unconnected must leave the button on camera_on.
        button.performClick();
        assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));

        // Plugging in again grants the permission, which lets MediaUi connect; the same button
        // then starts a recording.
        UsbCamera.plugIn(RuntimeEnvironment.getApplication());
        Streaming.waitFor(() -> MediaUi.connected);
        button.performClick();
        assertEquals(R.drawable.camera_off, Streaming.recordButtonImage(streaming.ui));
    }

    @Test
    public void aRecorderThatFailsToPrepareOrToStopIsReleasedAndTheButtonShowsNoRecording() throws Exception {
        // mockConstruction replaces every MediaRecorder built in the try block: the first one's
        // prepare throws an IOException, and each later one returns a mock Surface and throws from
        // stop, so both failure paths run in one activity.
        try (MockedConstruction<MediaRecorder> recorders = mockConstruction(MediaRecorder.class, (recorder, context) -> {
            if (context.getCount() == 1) {
                doThrow(new IOException("No space left on device")).when(recorder).prepare();
            } else {
                when(recorder.getSurface()).thenReturn(mock(Surface.class));
                doThrow(new RuntimeException("stop failed")).when(recorder).stop();
            }
        })) {
            Streaming.writeFrames(150, 0);
            streaming = new Streaming();
            Streaming.waitFor(() -> MediaUi.connected);
            View button = streaming.ui.findViewById(R.id.recordButton);
            button.performClick();
            // A failed prepare must still release the first recorder and leave the button on
            // camera_on.
            verify(recorders.constructed().get(0)).release();
            assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));
            // Frames go on to the UI thread with no recorder surface to draw on.
            streaming.messages.clear();
            Streaming.waitFor(() -> streaming.lastArg(MediaUi.UPDATE_IMAGE) >= 0);

            // A stop before any frame reached the recorder: the next click stops it at once.
            Thread.sleep(1100);
            // This click builds the second recorder, whose prepare succeeds, so the button
            // switches to camera_off.
            button.performClick();
            assertEquals(R.drawable.camera_off, Streaming.recordButtonImage(streaming.ui));
            Thread.sleep(1100);
            // Its stop throws, yet the recorder must still be released and the button reset.
            button.performClick();
            verify(recorders.constructed().get(1)).release();
            assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));
        }
    }

    @Test
    public void detachStopsWorkersAndRecordingAndShowsIdleThenAttachStreamsAgain() throws Exception {
        ShadowMediaRecorder recorder = record();
        Thread[] workers = workers();
        MediaUi detached = streaming.ui;
        // The detach broadcast reaches the activity's receiver only when the main looper runs,
        // hence the idle call before the checks.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(MediaUi.connected);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));
        waitForEnd(workers);
        Bitmap screen = Streaming.screen(streaming.ui);
        // Once the workers have ended, the idle colour is the last thing drawn, so the description
        // ends with Streaming.IDLE.
        Streaming.waitFor(() -> shadowOf(screen).getDescription().endsWith(Streaming.IDLE));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // On attach, a different MediaUi replaces the detached one in the controller and fresh
        // frames fill showPreview, while the old activity is destroyed.
        Streaming.waitFor(() -> streaming.controller.get() != detached && MediaUi.showPreview[0] != null
                && MediaUi.showPreview[0].getPixel(0, 0) == Streaming.previewPixel(0, 0));
        assertTrue(detached.isDestroyed());
    }

    @Test
    public void pauseKeepsFramesFromTheScreenUntilResume() throws Exception {
        Streaming.writeFrames(150, 0);
        streaming = new Streaming();
        Bitmap screen = Streaming.screen(streaming.ui);
        Streaming.waitFor(() -> framesShown(screen) > 0);

        streaming.controller.pause();
        // The 100 ms lets any frame already being drawn land before the count is taken; over the
        // next 400 ms no frame may be added.
        Thread.sleep(100);
        int shown = framesShown(screen);
        Thread.sleep(400);
        assertEquals(shown, framesShown(screen));

        streaming.controller.resume();
        // After resume, the count must grow beyond the paused value.
        Streaming.waitFor(() -> framesShown(screen) > shown);
    }

    @Test
    public void destroyFinishesTheRecordingStopsEveryWorkerAndUnregistersTheReceiver() throws Exception {
        ShadowMediaRecorder recorder = record();
        Thread[] workers = workers();
        // finish runs pause, stop and destroy; destroy must release the recording, end all three
        // workers and unregister the USB receiver, which shows as no receiver left for the detach
        // intent.
        streaming.finish();

        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        waitForEnd(workers);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)).isEmpty());
    }
}
