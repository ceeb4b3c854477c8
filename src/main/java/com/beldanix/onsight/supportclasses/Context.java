package com.beldanix.onsight.supportclasses;

import android.hardware.usb.UsbManager;

/**
 * Holds the application context that the host hands over at start, for the parts of the library
 * that are called without one.
 */
public class Context {
    private static android.content.Context mApplicationContext;

    public static void SetApplicationContext(android.content.Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static android.content.Context GetApplicationContext() {
        return mApplicationContext;
    }

    public static UsbManager GetUsbService() {
        return (UsbManager) mApplicationContext.getSystemService(android.content.Context.USB_SERVICE);
    }
}
