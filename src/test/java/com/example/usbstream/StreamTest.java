/*
 * Robolectric tests of the path from camera frames to the screen. Each starts MediaUi through
 * Streaming, whose handler wrapper logs every UI message, so lastArg can read the newest
 * UPDATE_IMAGE or IR_STATE argument. The @After method destroys the activity through finish.
 */
package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
    private Streaming streaming;

    @After
    public void stop() {
        streaming.finish();
    }

    @Test
    public void streamsCroppedGrayFramesIntoEveryBandOfThePreview() throws Exception {
        Streaming.writeFrames(50, 0xA7);
        streaming = new Streaming();
        Streaming.waitFor(() -> streaming.lastArg(MediaUi.UPDATE_IMAGE) >= 0);

        // The UPDATE_IMAGE argument indexes the static showPreview array, giving the bitmap last
        // sent to the UI thread.
        Bitmap preview = MediaUi.showPreview[streaming.lastArg(MediaUi.UPDATE_IMAGE)];
        assertEquals(512, preview.getWidth());
        assertEquals(408, preview.getHeight());
        // The points sit at the corners and on both sides of rows 135/136 and 271/272, which split
        // the 408 rows into three bands of 136; each is compared with the frame cropped by 64 and
        // 36.
        for (int[] xy : new int[][]{{0, 0}, {511, 135}, {100, 136}, {300, 271}, {5, 272}, {511, 407}}) {
            assertEquals(Streaming.previewPixel(xy[0], xy[1]), preview.getPixel(xy[0], xy[1]));
        }
        assertEquals(7, streaming.lastArg(MediaUi.IR_STATE));
        assertTrue(MediaUi.connected);
    }

    @Test
    public void drawsThePreviewScaledToTheWindow() throws Exception {
        Streaming.writeFrames(50, 0);
        streaming = new Streaming();
        Bitmap screen = Streaming.screen(streaming.ui);
        // The preview is drawn from its whole 512 x 408 source rect onto the whole screen, so the
        // description names the screen's size less one in each direction.
        String scaled = "Bitmap (512 x 408) at (0,0) with height=" + (screen.getHeight() - 1)
                + " and width=" + (screen.getWidth() - 1) + " taken from Rect(0, 0 - 511, 407)";
        Streaming.waitFor(() -> shadowOf(screen).getDescription().contains(scaled));
    }

    @Test
    public void withoutFramesTheCameraFailsToOpenTheUserIsToldAndNothingRecords() throws Exception {
        // Deleting the frames file makes the camera fail to open, so MediaUi reports the USB init
        // error by toast.
        new File(Streaming.FRAMES).delete();
        streaming = new Streaming();
        Streaming.waitFor(() -> "USB init error!".equals(ShadowToast.getTextOfLatestToast()));

        // With no device streaming, the record button starts nothing.
        streaming.ui.findViewById(R.id.recordButton).performClick();
        VideoRecorder vr = ReflectionHelpers.getField(streaming.ui, "vr");
        assertNull(ReflectionHelpers.getField(vr, "mMediaRecorder"));
        assertEquals(R.drawable.camera_on, Streaming.recordButtonImage(streaming.ui));
    }
}
