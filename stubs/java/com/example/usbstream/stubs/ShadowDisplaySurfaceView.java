package com.example.usbstream.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display behind a SurfaceView: its holder locks a Canvas on a bitmap of the
 * display's size (the screen), and attaching the view to its window calls each callback's
 * surfaceCreated. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();
    private Bitmap screen;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** What the display shows: everything drawn through the holder's canvas. */
    public synchronized Bitmap getScreen() {
        if (screen == null) {
            Point size = new Point();
            realView.getContext().getSystemService(WindowManager.class).getDefaultDisplay().getSize(size);
            screen = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }
        return screen;
    }

    private class DisplayHolder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            return new Canvas(getScreen());
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }
    }
}
