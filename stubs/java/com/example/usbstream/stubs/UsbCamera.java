package com.example.usbstream.stubs;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

/**
 * Stand-in for the USB camera's Android side: a UsbDevice with vendor id 1027 and one interface
 * with a bulk IN endpoint 0x81, plugged into Robolectric's ShadowUsbManager with its permission
 * granted. Its usbfs side, the frames it sends, is stubs/usbcam.c.
 */
public final class UsbCamera {
    public static final int VENDOR_ID = 1027;

    private UsbCamera() {
    }

    public static UsbDevice plugIn(Context context) {
        UsbInterface intf = new UsbInterface(0, 0, "camera", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbDevice device = mock(UsbDevice.class);
        when(device.getDeviceName()).thenReturn("/dev/bus/usb/001/002");
        when(device.getVendorId()).thenReturn(VENDOR_ID);
        when(device.getInterfaceCount()).thenReturn(1);
        when(device.getInterface(0)).thenReturn(intf);
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
