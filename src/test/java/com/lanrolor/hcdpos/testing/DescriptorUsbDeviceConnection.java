/*
 * Shadows UsbDeviceConnection so that getRawDescriptors returns a USB device descriptor whose
 * bcdDevice comes from the static field. Every connection shares that field, so a test sets it
 * before code reads the descriptor. bcdDevice is stored little-endian: 0x0100 gives byte 12 = 0x00
 * and byte 13 = 0x01.
 */
package com.lanrolor.hcdpos.testing;

import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The device's part of a USB connection: an 18-byte device descriptor whose bytes 12-13 carry
 * bcdDevice.
 */
@Implements(UsbDeviceConnection.class)
public class DescriptorUsbDeviceConnection extends ShadowUsbDeviceConnection {
    /**
     * Static and mutable, so a value set by one test stays until another test changes it.
     */
    public static int bcdDevice = 0x0100;

    @Implementation
    protected byte[] getRawDescriptors() {
        byte[] descriptor = new byte[18];
        // The first two bytes are the descriptor length 18 and descriptor type 1 (device), as in
        // the USB standard; every other byte is 0.
        descriptor[0] = 18;
        descriptor[1] = 1;
        descriptor[12] = (byte) bcdDevice;
        descriptor[13] = (byte) (bcdDevice >> 8);
        return descriptor;
    }
}
