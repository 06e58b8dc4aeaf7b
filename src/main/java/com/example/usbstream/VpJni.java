/*
 * Runs on its own thread and captures frames from an attached USB device with vendor id 1027. It
 * waits for permission, then hands control to native code that fills the shared MediaUi.guiBuffer
 * entries one frame at a time. Each frame it reads is passed to GrayToColor, and its byte 4 is
 * reported to the UI handler; byte 5 is reported every testFrames counts. The loop flag is shared
 * with the owner: clearing it, or calling close, ends both the permission wait and the capture
 * loop.
 */
package com.example.usbstream;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

public class VpJni implements Runnable {
    private static final String TAG = "VpJni";

    private Context pContext;
    private Handler uiMsgHandler;
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mConnection;
    /**
     * Volatile so that a write from another thread, such as close, is seen by the polling and
     * capture loops.
     */
    public volatile boolean loop = true;

    private final int testFrames = 200;
    private final int IR_ON = 4;
    private final int BATT_LEVEL = 5;
    private GrayToColor g2c;

    public VpJni(Context c, Handler h, GrayToColor g2c){
        pContext = c;
        uiMsgHandler = h;
        this.g2c = g2c;
    }

    /**
     * Returns the connection's file descriptor, or -1 below API 12; mUsbManager and mUsbDevice
     * must already be set by run.
     */
    public int openUSBDevice(){
        int fd = -1;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mConnection = mUsbManager.openDevice(mUsbDevice);
            UsbInterface intf = mUsbDevice.getInterface(0);

            int cEps = intf.getEndpointCount();
            for(int ii = 0; ii < cEps; ii++){
                intf.getEndpoint(ii);
            }


            fd = mConnection.getFileDescriptor();
        }
        return fd;
    }

    public void close(){
        // Clearing loop first lets the capture loop exit at its next check while the native side
        // closes.
        loop = false;
        this.jniUsbClose();
        // The native side releases the interface; the descriptor belongs to the connection.
        if (mConnection != null) {
            mConnection.close();
        }
    }

    public void GetMultipleFrames(){
        // Zero means success. Any other value leads to MediaUi.USB_ERR.
        int rfc = initUsbDevice(2);
        // rrc counts successful reads; once init has returned 0, rfc is reused to count failed
        // reads.
        int rrc = 0;

        if(rfc == 0){
            int latencyCnt = 2;
            int guiBufferIdx = 0;
            // Waits latencyCnt*100, that is 200 ms, before the UI is told the device is connected.
            try {Thread.sleep(latencyCnt*100);}catch(Exception e){};
            MediaUi.connected = true;
            MediaUi.pauseLock = false;

            while (loop) {
                // Native code writes the next frame into the buffer given here, so guiBufferIdx
                // chooses which buffer receives it.
                setFrameBuffer(MediaUi.guiBuffer[guiBufferIdx]);
                if(readUsbDevice() == 0) {
                    rrc++;

                    // feed Gray2Color with the new frame
                    g2c.Gray2Color();

                    if (uiMsgHandler != null) {
                        Message msg2show = uiMsgHandler.obtainMessage(MediaUi.IR_STATE);
                        // The low four bits of byte 4 of the frame are sent with MediaUi.IR_STATE.
                        msg2show.arg1 = (MediaUi.guiBuffer[guiBufferIdx].get(IR_ON) & 15);
                        uiMsgHandler.sendMessage(msg2show);

                        int totalFrames = rfc+rrc;
                        // Failed and successful reads both count, but the check runs only after a
                        // good read: 150 good reads plus 50 failures give 200, which sends the
                        // battery level and resets both counters.
                        if(totalFrames % testFrames == 0) {
                            msg2show = uiMsgHandler.obtainMessage(MediaUi.BATTERY_LEVEL);
                            msg2show.arg1 = (MediaUi.guiBuffer[guiBufferIdx].get(BATT_LEVEL) & 15);
                            uiMsgHandler.sendMessage(msg2show);
                            rfc = 0; // reset counters
                            rrc = 0;
                        }

                    };
                    // Cycles through the MediaUi.numBuffers GUI buffers.
                    guiBufferIdx++;
                    // With numBuffers of 3 the index runs 0, 1, 2, 0.
                    guiBufferIdx = guiBufferIdx % MediaUi.numBuffers;
                } else{
                    rfc++;
                }
            }
        } else {
            Log.i(TAG, "init usb failed2");
            if (uiMsgHandler != null) {
                uiMsgHandler.sendEmptyMessage(MediaUi.USB_ERR);
            }
        }
    }

    /**
     * Does nothing below API 21, so no capture starts there.
     */
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);

            // wait until permission for the attached device has been granted
            UsbDevice device = this.getDevice();
            // Polls every 200 ms until permission is granted, the device is gone or the owner
            // clears loop. Nothing here requests permission.
            while(loop && (device != null) && !mUsbManager.hasPermission(device)) {
                device = this.getDevice();
                try {Thread.sleep(200);}catch(Exception e){};
            }
            // Capture starts only if the owner has not cleared loop and a matching device is still
            // attached.
            if(loop && device != null) {
                mUsbDevice = device;
                this.GetMultipleFrames();
            }
        }
    }

    /**
     * Returns the first listed device with vendor id 1027, or null when none is attached, which
     * makes run end without capturing.
     */
    private UsbDevice getDevice() {
        UsbDevice device = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            if(device.getVendorId() == 1027){
                return device;
            }
        }
        return null;
    }

    public native int initUsbDevice(int retries);
    public native int getFrameWidth();
    public native int getFrameHeight();
    public native int getFrameSize();
    private native void jniUsbClose();
    private native int readUsbDevice();
    private native void sendNewRequest();
    private native void setFrameBuffer(ByteBuffer buffer);

    static {
        System.loadLibrary("usb-jni");
    }
}
