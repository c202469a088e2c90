package com.android.print.sdk.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

/**
 * Stand-in for the USB printer SDK's port helper: only isUsbPrinter, which UsbPrinterManager calls.
 */
public class USBPort {

    /** A device is a printer when one of its interfaces has the USB printer class (7). */
    public static boolean isUsbPrinter(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return true;
            }
        }
        return false;
    }
}
