package com.android.print.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * Stand-in for the USB printer SDK's printer object (the vendor SDK is not published; this
 * implements only what UsbOperation/UsbPrinterManager call). It sends bytes to the printer's bulk
 * OUT endpoint over the android USB host API and reports the connection through the given Handler:
 * {@link #CONNECT_SUCCESS} or {@link #CONNECT_FAILED}.
 */
public class Printer {
    public static final int CONNECT_FAILED = 101;
    public static final int CONNECT_SUCCESS = 102;
    private static final int TIMEOUT = 3000;

    /** The printer connected last. */
    private static volatile Printer connected;

    private final UsbManager manager;
    private final UsbDevice device;
    private final Handler handler;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint out;

    public Printer(UsbManager manager, UsbDevice device, Handler handler) {
        this.manager = manager;
        this.device = device;
        this.handler = handler;
    }

    /** Opens the device and claims its first interface that has a bulk OUT endpoint. */
    public boolean openConnection() {
        connection = manager.openDevice(device);
        for (int i = 0; connection != null && out == null && i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            for (int j = 0; j < itf.getEndpointCount(); j++) {
                UsbEndpoint ep = itf.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && connection.claimInterface(itf, true)) {
                    usbInterface = itf;
                    out = ep;
                    break;
                }
            }
        }
        if (out == null) {
            closeConnection();
        } else {
            connected = this;
        }
        handler.sendEmptyMessage(out != null ? CONNECT_SUCCESS : CONNECT_FAILED);
        return out != null;
    }

    /** Used by Utils.getPrinterStatus. */
    public static boolean isAnyConnected() {
        return connected != null;
    }

    public boolean isConnected() {
        return connection != null && out != null;
    }

    /** ESC @: resets the printer's modes. */
    public void init() {
        sendByteData(new byte[]{0x1B, 0x40});
    }

    /** @return the number of bytes sent, -1 on failure */
    public int sendByteData(byte[] data) {
        if (!isConnected()) {
            return -1;
        }
        return data.length == 0 ? 0 : connection.bulkTransfer(out, data, data.length, TIMEOUT);
    }

    public void closeConnection() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        out = null;
        if (connected == this) {
            connected = null;
        }
    }
}
