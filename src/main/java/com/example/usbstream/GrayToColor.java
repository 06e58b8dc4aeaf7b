package com.example.usbstream;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.nio.ByteBuffer;

/**
 * Converts each incoming gray frame in the ring of MediaUi.numBuffers slots into its preview
 * bitmap, then hands the slot index to the renderer and the UI thread.
 */
public class GrayToColor implements Runnable {
    private final String TAG = "GrayToColor";
    private MediaUi parent;
    private Handler uiMsg;
    public volatile boolean loop = true;
    private int currBuffNum = 0;
    private int currBuffLength = 0;
    private int numOfThreads = 3;
    /**
     * One sub-converter per part; each one calls the native convert with its own part value.
     */
    private GrayToColorSub convertThread[] = new GrayToColorSub[numOfThreads];
    private Object token = new Object();
    /*
     * xOffset, yOffset are used to convert image size
     * width, height are sizes of converted image which are used in native c code
     */
    private int xOffset, yOffset, width, height;
    private int inputWidth, inputHeight;

    public GrayToColor(MediaUi activity, Handler uiHandler) {
        parent = activity;
        uiMsg = uiHandler;
        for (int i = 0; i < numOfThreads; ++i) {
            convertThread[i] = new GrayToColorSub(i);
            convertThread[i].setPriority(9);
        }
    }

    /*
     * Called by MediaUi.startVP()
     * to initialize the native bitmap state for every preview bitmap.
     * lock bitmap & unlock bitmap methods attach the RGBA bitmap in native code
     * so we can write color data into this bitmap.
     */
    public void init() {
        xOffset = MediaUi.xOffset;
        yOffset = MediaUi.yOffset;

        inputWidth = MediaUi.screenWidth;
        inputHeight = MediaUi.screenHeight;
        // The bitmap is the input cropped by the offsets on each side, for example 640x480 in
        // gives 512x408 out, the size of the bitmaps built in MediaUi.startVP.
        width = inputWidth - xOffset * 2;
        height = inputHeight - yOffset * 2;

        for (int i = 0; i < MediaUi.numBuffers; i++) {
            // The native state is set up once per preview bitmap, and only while that bitmap is
            // locked.
            lockBitmap(MediaUi.showPreview[i]);
            initBitmap(width * height);
            unlockBitmap(MediaUi.showPreview[i]);
        }
    }

    private void Convert() {
        // The bitmap stays locked until every part has been written.
        lockBitmap(MediaUi.showPreview[currBuffNum]);
        int i;
        for (i = 0; i < numOfThreads; ++i) {
            convertThread[i].run();
        }

        for (i = 0; i < numOfThreads; ++i) {
            try {
                convertThread[i].join();
            } catch (Exception e) {

            }
        }
        unlockBitmap(MediaUi.showPreview[currBuffNum]);
    }

    /*
     *  Called by onDestroy()
     *  Stops the conversion loop
     */
    public void ExitGray2Color() {
        loop = false;
    }

    /*
    * currBuffLength is incremented to indicate the arrival of a new frame
    * which is waiting to be converted to color
    * */
    public void Gray2Color() {
        // The count and the read slot are shared with the converter, so both change under token.
        synchronized (token) {
            // currBuffLength counts frames waiting, from 0 to numBuffers.
            if (currBuffLength < MediaUi.numBuffers) {
                ++currBuffLength;
                // The converter only waits when the count is 0, so it only needs waking on the 0
                // to 1 step.
                if (currBuffLength == 1) {
                    token.notify();
                }
            } else {
                // When the ring is full, no frame is counted and the read slot moves on one.
                currBuffNum = (currBuffNum + 1) % MediaUi.numBuffers;
            }
        }
    }

    public void run() {
        while (loop) {
            // The check and the wait hold token, so a frame counted in between cannot go unseen,
            // and the read slot cannot move while its frame is converted.
            synchronized (token) {
                // Wait only when nothing is pending, so queued frames are converted back to back.
                if (currBuffLength == 0) {
                    try {
                        token.wait();
                    } catch (InterruptedException e) {
                    }
                }
                Convert();
                // While the activity is paused, nothing is drawn to the surface, but the UI still
                // gets the slot index.
                if (MediaUi.pauseLock == false) {
                    parent.pr.render(currBuffNum);
                }
                Message msg = uiMsg.obtainMessage(MediaUi.UPDATE_IMAGE);
                msg.arg1 = currBuffNum;
                uiMsg.sendMessage(msg);

                currBuffNum++;
                currBuffNum %= MediaUi.numBuffers;
                currBuffLength--;
            }
        }
    }

    /* The following things are related to native c code */
    static {
        // Must load before any native method runs. A missing library fails class loading with
        // UnsatisfiedLinkError.
        System.loadLibrary("usb-jni");
    }

    public native void initBitmap(int frameSize);

    public native void lockBitmap(Bitmap targetBitmap);

    public native void convert(ByteBuffer buffer, int xOff, int yOff, int wid, int hei, int resizeW, int resizeH, int part);

    public native void unlockBitmap(Bitmap targetBitmap);

    private class GrayToColorSub extends Thread {
        private int portion;

        public GrayToColorSub(int num) {
            portion = num;
        }

        public void run() {
            convert(MediaUi.guiBuffer[currBuffNum], xOffset, yOffset, inputWidth, inputHeight, width, height, portion);
        }
    }
}
