package com.example.usbstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.view.Surface;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private Streaming streaming;

    @After
    public void stop() {
        streaming.finish();
    }

    @Test
    public void recordsTheStreamUntilTheNextClick() throws Exception {
        Streaming.writeFrames(100, 0);
        streaming = new Streaming();
        Streaming.waitFor(() -> MediaUi.connected);
        ImageView button = streaming.ui.findViewById(R.id.recordButton);
        button.performClick();

        VideoRecorder vr = ReflectionHelpers.getField(streaming.ui, "vr");
        MediaRecorder mediaRecorder = ReflectionHelpers.getField(vr, "mMediaRecorder");
        ShadowMediaRecorder recorder = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(512, recorder.getVideoWidth());
        assertEquals(408, recorder.getVideoHeight());
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        assertEquals(25, recorder.getVideoFrameRate());
        assertTrue(recorder.getOutputPath(), recorder.getOutputPath().matches(".*/DCIM/videocapture/Video_Capture_\\d+\\.mp4"));
        assertEquals(R.drawable.camera_off, shadowOf(button.getDrawable()).getCreatedFromResId());

        // Each converted frame is drawn into the recorder's input surface.
        Bitmap frame = Bitmap.createBitmap(512, 408, Bitmap.Config.ARGB_8888);
        Surface surface = mock(Surface.class);
        when(surface.lockHardwareCanvas()).thenReturn(new Canvas(frame));
        vr.mInputSurface.mSurface = surface;
        int gray = Streaming.gray(64 + 100, 36 + 300);
        Streaming.waitFor(() -> frame.getPixel(100, 300) == (0xFF000000 | gray * 0x010101));
        verify(surface, atLeastOnce()).unlockCanvasAndPost(any());

        Thread.sleep(1100);
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        verify(surface).release();
        assertEquals(R.drawable.camera_on, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
