package com.example.usbstream;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: grants both permissions as a user would, plugs in the stand-in camera, starts
 * MediaUi, lets it stream for five seconds and saves the screen to target/screen.png. The README
 * gives its command; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbStreamStart {
    @Test
    public void start() throws Exception {
        Streaming streaming = new Streaming();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Streaming.screen(streaming.ui).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("Toast: " + toast);
        }
        streaming.finish();
    }
}
