package com.android.print.sdk.util;

import com.android.print.sdk.Printer;

/**
 * Stand-in for the USB printer SDK's utilities: only getPrinterStatus, which UsbPrinterManager calls.
 */
public class Utils {

    /**
     * @return 0 when a printer is connected, -1 when none is (the stand-in reads no status bytes
     * from the printer)
     */
    public static int getPrinterStatus() {
        return Printer.isAnyConnected() ? 0 : -1;
    }
}
