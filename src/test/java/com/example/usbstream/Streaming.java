package com.example.usbstream;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.example.usbstream.stubs.ShadowDisplaySurfaceView;
import com.example.usbstream.stubs.UsbCamera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Starts MediaUi as a user with both permissions and the stand-in camera plugged in would. */
class Streaming {
    static final int WIDTH = 640, HEIGHT = 480;
    static final String FRAMES = System.getenv("USBCAM_FRAMES");
    /** How a canvas description shows the idle colour being drawn. */
    static final String IDLE = "draw color " + Color.rgb(0x1E, 0x90, 0xFF);

    /** What the UI thread was sent, as {what, arg1} pairs. */
    final List<int[]> messages = new ArrayList<>();
    final ActivityController<MediaUi> controller;
    final MediaUi ui;

    /** The gray value of the test frames at (x, y). */
    static int gray(int x, int y) {
        return (x + 2 * y) & 0xFF;
    }

    /** The opaque gray that the preview shows at (x, y): the frame cropped by 64 and 36. */
    static int previewPixel(int x, int y) {
        return 0xFF000000 | gray(x + 64, y + 36) * 0x010101;
    }

    /** Writes frames of gray(x, y) whose byte 4 is irByte for the camera to send. */
    static void writeFrames(int count, int irByte) throws IOException {
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) gray(i % WIDTH, i / WIDTH);
        }
        frame[4] = (byte) irByte;
        try (FileOutputStream out = new FileOutputStream(FRAMES)) {
            for (int i = 0; i < count; i++) {
                out.write(frame);
            }
        }
    }

    Streaming() {
        this(true);
    }

    /** With permitted false, the camera is plugged in without its USB permission. */
    Streaming(boolean permitted) {
        MediaUi.connected = false;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        UsbDevice camera = UsbCamera.plugIn(application);
        if (!permitted) {
            shadowOf(application.getSystemService(UsbManager.class))
                    .revokePermission(camera, application.getPackageName());
        }
        controller = Robolectric.buildActivity(MediaUi.class);
        ui = controller.get();
        Handler uiHandler = ui.uiHandler;
        ui.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new int[]{msg.what, msg.arg1});
                uiHandler.handleMessage(msg);
            }
        };
        controller.setup();
    }

    /** Destroys the activity now shown, unless it is destroyed already. */
    void finish() {
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The arg1 of the last message of that code, or -1. */
    int lastArg(int what) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i)[0] == what) {
                return messages.get(i)[1];
            }
        }
        return -1;
    }

    /** What the display behind the activity's preview shows. */
    static Bitmap screen(MediaUi ui) {
        return ((ShadowDisplaySurfaceView) Shadow.extract(ui.sv)).getScreen();
    }

    /** The drawable resource that the record button shows. */
    static int recordButtonImage(MediaUi ui) {
        ImageView button = ui.findViewById(R.id.recordButton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Runs the UI thread's messages until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
