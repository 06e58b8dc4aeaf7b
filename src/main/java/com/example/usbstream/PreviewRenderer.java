/*
 * Draws preview bitmaps onto MediaUi's SurfaceView on its own thread. render stores the slot index
 * and notifies token; run waits on token, then scales showPreview at that slot from the bitmap
 * rectangle to the display rectangle and posts the canvas. stop only clears the loop flag, so the
 * thread leaves once it is woken by an interrupt or another render.
 */
package com.example.usbstream;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

public class PreviewRenderer implements Runnable {
    private MediaUi parent;
    private boolean loop = true;
    private int currBuffNum = 0;
    private Object token = new Object();
    private static final String TAG = "Preview Renderer";
    private Canvas vCanvas;
    private Rect beforeScale, afterScale;

    /**
     * Constructor
     *
     * @param activity, the MediaUi activity
     */
    public PreviewRenderer(MediaUi activity) {
        parent = activity;
        /* The following is used to get the true resolution of the window */
        Point size = new Point();
        parent.getWindowManager().getDefaultDisplay().getSize(size);
        // Rectangles use the last pixel as right and bottom, for example a 512x408 bitmap gives
        // (0,0,511,407); the bitmaps must already exist when this runs.
        beforeScale = new Rect(0, 0, MediaUi.showPreview[0].getWidth() - 1, MediaUi.showPreview[0].getHeight() - 1);
        afterScale = new Rect(0, 0, size.x - 1, size.y - 1);
    }

    /**
     * Send notification to render
     *
     * @param n, the guiBuffer index
     */
    public void render(int n) {
        // The index is set before the notify, so the woken thread draws the slot that was just
        // converted.
        currBuffNum = n;
        synchronized (token) {
            token.notify();
        }
    }


    public void stop() {
        loop = false;
    }

    public void run() {
        while (loop) {
            synchronized (token) {
                try {
                    token.wait();
                } catch (InterruptedException e) {

                }
            }
            // The flag is checked again after waking, so a stop followed by an interrupt exits
            // without drawing.
            if (loop == false)
                break;
            vCanvas = parent.surfaceHolder.lockCanvas();
            vCanvas.drawBitmap(MediaUi.showPreview[currBuffNum], beforeScale, afterScale, null);
            parent.surfaceHolder.unlockCanvasAndPost(vCanvas);
            parent.sv.postInvalidate();
        }
    }
}
