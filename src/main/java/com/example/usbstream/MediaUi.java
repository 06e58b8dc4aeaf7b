/*
 * Streams a USB device's frames to the screen and, on request, into a video file. startVP builds
 * the VpJni reader, the GrayToColor converter, the VideoRecorder and the PreviewRenderer, fills
 * the shared static slot arrays, and starts one thread each for the reader, the converter and the
 * renderer. The converter turns a guiBuffer slot into the matching showPreview bitmap, asks the
 * renderer to draw it unless pauseLock is set, and posts UPDATE_IMAGE with the slot index to
 * uiHandler, which copies that bitmap onto the recorder surface while recording. A USB attach
 * recreates the activity; a detach stops the workers and the recording and repaints the surface
 * with a plain fill.
 */
package com.example.usbstream;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class MediaUi extends Activity {

    // Message codes for UI
    public static final int UPDATE_IMAGE = 1001;
    /**
     * USB_ERR shows a toast; BATTERY_LEVEL and IR_STATE are accepted but do nothing.
     */
    public static final int USB_ERR = 1002;
    public static final int BATTERY_LEVEL = 1003;
    public static final int IR_STATE = 1004;

    /*
     * numBuffers are used to slightly speed up
     */
    public static final int numBuffers = 4;
    /**
     * One raw frame per slot, allocated in startVP as screenWidth * screenHeight bytes, one byte
     * per pixel; the converter reads the slot it is working on through native convert.
     */
    public static final ByteBuffer guiBuffer[] = new ByteBuffer[numBuffers];
    /**
     * Same slot numbering as guiBuffer; each bitmap is the cropped ARGB_8888 result and is read by
     * PreviewRenderer and by updateImage.
     */
    public static final Bitmap showPreview[] = new Bitmap[numBuffers];

    // Values & flags used in Ui
    public static int screenHeight, screenWidth, screenSize;
    /**
     * Crop applied to every frame, on each side; GrayToColor.init reads it too.
     */
    public static final int xOffset = 64, yOffset = 36;
    /**
     * Set false on detach; the record button starts a recording only while this is true.
     */
    public static boolean connected = false;
    /**
     * While true, GrayToColor skips the renderer but still converts frames and still posts
     * UPDATE_IMAGE, so a running recording keeps getting frames.
     */
    public static boolean pauseLock = true;

    // Debug TAG
    private static final String TAG = "MediaUi";

    // Control jobs
    private VpJni vp;
    /**
     * vp and g2c are created together in startVP, and their null check keeps a second call from
     * rebuilding the buffers.
     */
    private GrayToColor g2c;
    private VideoRecorder vr;

    // Usb device related
    private BroadcastReceiver mUsbReceiver;

    // for Ui button related
    private boolean startRecord = false, recordButtonLock = false;
    private ImageView mRecordButton;

    // Surface to display image
    public SurfaceHolder surfaceHolder;
    public SurfaceView sv;

    // Preview thread
    public PreviewRenderer pr;

    // Worker threads
    private Thread thVP, thGC, thPR;
    /**
     * vCanvas is used by the detach repaint timer, mRecordCanvas by updateImage.
     */
    private Canvas vCanvas, mRecordCanvas;
    /**
     * Each permission result checks for the other permission, so the two are requested one after
     * the other.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 0, REQUEST_PERMISSION_RECORD_AUDIO = 1;

    @Override
    protected void onResume() {
        // Lets converted frames reach the renderer again after a pause.
        pauseLock = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops on-screen drawing only; the reader and converter threads keep running.
        pauseLock = true;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Teardown goes reader, converter, recorder, renderer, so no new frame is handed on to a
        // part that is already stopped.
        if (vp != null) {
            vp.close();
            vp = null;
        }
        if (g2c != null) {
            g2c.ExitGray2Color();
            g2c = null;
        }
        if (vr != null) {
            // A running recording is stopped first, since clean only drops the recorder reference
            // and does not stop it.
            if (startRecord == true) {
                vr.stopRecord();
                startRecord = false;
            }
            vr.clean();
            vr = null;
        }
        if (pr != null) {
            pr.stop();
            pr = null;
        }
        // As on detach, a worker blocked in a wait sees its cleared flag only once interrupted.
        for (Thread worker : new Thread[]{thVP, thGC, thPR}) {
            if (worker != null) {
                worker.interrupt();
            }
        }
        // The receiver was registered twice, once per action; a single unregister removes it for
        // both filters.
        unregisterReceiver(mUsbReceiver);
        mUsbReceiver = null;
        // The arrays are static and outlive this instance, for example across recreate, so their
        // slots are cleared here to drop the frames and bitmaps.
        for (int i = 0; i < numBuffers; i++) {
            if (guiBuffer[i] != null) {
                guiBuffer[i] = null;
            }
            if (showPreview[i] != null) {
                showPreview[i] = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main looper, so updateImage and the toast run on the UI thread; UPDATE_IMAGE
     * carries the converted slot index in arg1.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_IMAGE: {
                    updateImage(msg.arg1);
                    break;
                }
                case BATTERY_LEVEL: {
                    break;
                }
                case USB_ERR: {
                    Toast.makeText(getApplicationContext(), "USB init error!", Toast.LENGTH_LONG).show();
                    break;
                }
                case IR_STATE: {
                    break;
                }
                default: {
                    Log.i(TAG, "unknown message");
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For example, storage granted with audio still missing asks for audio; the audio result
        // then finds storage granted and calls startVP. A denial starts nothing.
        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                //storage for recorder
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //write ok, ask for the audio permission if not granted yet
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int permission_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
                        if (permission_audio != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
                            break;
                        }
                    }
                    startVP();
                }
                break;
            }
            case REQUEST_PERMISSION_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        int permission_ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permission_ext != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                            break;
                        }
                    }
                    startVP();
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -20 is the most urgent Linux nice value, applied to the main thread.
        android.os.Process.setThreadPriority(-20);
        // React to USB device attach and detach
        mUsbReceiver = new BroadcastReceiver() {
            @SuppressWarnings("deprecation")
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // check if device is connected
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    synchronized (this) {
                        // The new instance goes through onDestroy and onCreate, which stop the old
                        // workers and start fresh ones through startVP.
                        recreate(); //get new activity
                    }
                }
                // check if device is disconnected
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    synchronized (this) {
                        // Each worker gets its loop flag cleared and is interrupted, so a thread
                        // waiting on its token wakes up and reaches the flag check.
                        connected = false;
                        pauseLock = true;
                        if (thVP != null) {
                            vp.loop = false;
                            thVP.interrupt();
                        }
                        if (thGC != null) {
                            g2c.loop = false;
                            thGC.interrupt();
                        }

                        // The recording is stopped before clean, and the button icon is reset to
                        // the idle image.
                        if (vr != null) {
                            if (startRecord) { //also stop record
                                vr.stopRecord();
                                startRecord = false;
                                mRecordButton.setImageResource(R.drawable.camera_on);
                            }
                            vr.clean();
                        }

                        if (thPR != null) {
                            pr.stop();
                            thPR.interrupt();
                        }
                        // After 100 ms the surface is painted with the plain fill; any exception,
                        // such as a surface that no longer exists, is ignored.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    vCanvas = surfaceHolder.lockCanvas();
                                    drawSomething(vCanvas);
                                    surfaceHolder.unlockCanvasAndPost(vCanvas);
                                } catch (Exception e) {
                                }

                            }
                        }, 100);
                    }
                }
            }
        };
        // The same receiver handles both actions and tells them apart by the intent action.
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(mUsbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        setContentView(R.layout.main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        sv = findViewById(R.id.vPreview);
        surfaceHolder = sv.getHolder();
        // A new surface shows the plain fill until the first frame is drawn.
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Canvas mCanvas = holder.lockCanvas(null);
                drawSomething(mCanvas);
                holder.unlockCanvasAndPost(mCanvas);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        // Recorder button listener
        mRecordButton = findViewById(R.id.recordButton);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One click per second at most. The lock is set by a start or a stop, and released
                // by a timer 1000 ms later.
                if (recordButtonLock == false) { //make sure user cant click too much
                    // Stopping resets the icon and the flag before stopRecord, so the UI shows the
                    // idle state right away.
                    if (startRecord == true) {
                        if (vr != null) {
                            recordButtonLock = true;
                            mRecordButton.setImageResource(R.drawable.camera_on);
                            startRecord = false;

                            vr.stopRecord();

                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    recordButtonLock = false;
                                    timer.cancel();
                                }
                            }, 1000);
                        }
                    } else {
                        // Starting needs a recorder and a connected device; otherwise the click
                        // does nothing and the lock stays free.
                        if (vr != null && connected == true) {
                            recordButtonLock = true;
                            mRecordButton.setImageResource(R.drawable.camera_off);
                            startRecord = true;

                            vr.startRecord();
                            // A recorder that could not be prepared has no input surface.
                            if (vr.mInputSurface == null) {
                                startRecord = false;
                                mRecordButton.setImageResource(R.drawable.camera_on);
                            }

                            // The task runs on the Timer's own thread; cancel ends that thread
                            // once the lock is released.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    recordButtonLock = false;
                                    timer.cancel();
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Storage is checked before audio; returning early leaves startVP to
        // onRequestPermissionsResult once both are granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permission_ext = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission_ext != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
                return;
            }
            int permission_audio = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permission_audio != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
                return;
            }
        }
        startVP();
    }

    /**
     * The objects and buffers are built once; pauseLock is cleared and the three threads are
     * started after that.
     */
    private void startVP() {
        if (vp == null && g2c == null) {
            g2c = new GrayToColor(this, uiHandler);
            vp = new VpJni(getApplicationContext(), uiHandler, g2c);
            // width and height are width & height from usb stream
            screenWidth = vp.getFrameWidth();
            screenHeight = vp.getFrameHeight();
            screenSize = screenHeight * screenWidth;

            for (int i = 0; i < numBuffers; i++) {
                guiBuffer[i] = ByteBuffer.allocateDirect(screenSize);
                if (guiBuffer[i] == null) {
                    Log.i(TAG, "memory allocation failure");
                }
                // Each bitmap is the frame cropped by the offsets on every side, for example
                // 320x240 in gives 192x168.
                showPreview[i] = Bitmap.createBitmap((vp.getFrameWidth() - xOffset * 2), (vp.getFrameHeight() - yOffset * 2), Bitmap.Config.ARGB_8888);
                if (showPreview[i] == null) {

                    Log.i(TAG, "memory allocation failure");
                }
            }
            // width and height are not from usb stream, they are use to limit the size of output image
            vr = new VideoRecorder((vp.getFrameWidth() - xOffset * 2), (vp.getFrameHeight() - yOffset * 2), 2000000);
            // Must come after the bitmaps exist, since the renderer's constructor reads the size
            // of showPreview[0].
            pr = new PreviewRenderer(this);

            // Must come after the bitmaps exist, since init locks each showPreview bitmap for its
            // native setup.
            g2c.init();
        }
        pauseLock = false;

        // The reader runs at MAX_PRIORITY and the converter and renderer at 9, which puts frame
        // intake first.
        thVP = new Thread(vp);
        thVP.setName("usbVideoPreview");
        thVP.setPriority(Thread.MAX_PRIORITY);
        thVP.start();

        thGC = new Thread(g2c);
        thGC.setName("gray2color");
        thGC.setPriority(9);
        thGC.start();

        thPR = new Thread(pr);
        thPR.setName("Preview Renderer");
        thPR.setPriority(9);
        thPR.start();
    }

    protected void drawSomething(Canvas canvas) {
        // Plain fill shown when no frame is on screen: on surface creation and after a detach.
        canvas.drawColor(Color.rgb(0x1E, 0x90, 0xFF));
    }

    private void updateImage(int i) {
        // Runs only while recording; it copies the slot's bitmap unscaled onto the recorder's
        // input surface, using a hardware canvas on Android M and later.
        if (startRecord == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRecordCanvas = vr.mInputSurface.mSurface.lockHardwareCanvas();
            } else {
                mRecordCanvas = vr.mInputSurface.mSurface.lockCanvas(null);
            }
            mRecordCanvas.drawBitmap(showPreview[i], 0, 0, null);
            vr.mInputSurface.mSurface.unlockCanvasAndPost(mRecordCanvas);
        }
    }
}
