/*
 * Scans the UsbManager's attached-device list for an exact product-name match. It returns false
 * when the service or the name is null, or when nothing matches.
 */
package com.beldanix.onsight.supportclasses;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/**
 * Answers whether a USB device of a given product name is attached.
 */
public class USBDeviceListener {
    public static boolean isDeviceConnected(String productName) {
        UsbManager usbManager = Context.GetUsbService();
        if (usbManager == null || productName == null) {
            return false;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Calling equals on the non-null argument means a device without a product name simply
            // does not match.
            if (productName.equals(device.getProductName())) {
                return true;
            }
        }
        return false;
    }
}
