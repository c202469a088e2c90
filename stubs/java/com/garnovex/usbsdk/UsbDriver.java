package com.garnovex.usbsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Stand-in for the thermal printer SDK's USB driver (only the members UsbPrinterManager calls).
 * It holds one open printer at a time and moves bytes over the bulk endpoints of the printer's
 * first interface through the android USB host API.
 */
public class UsbDriver {
    /** The permission broadcast UsbPrinterManager listens for. */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";
    private static final int TIMEOUT = 3000;

    private final UsbManager manager;
    private final Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;

    public UsbDriver(UsbManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    public boolean isConnected() {
        return connection != null;
    }

    /** @return true when the app may use the device; otherwise asks the user and returns false */
    public boolean usbAttached(UsbDevice device) {
        if (manager.hasPermission(device)) {
            return true;
        }
        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0));
        return false;
    }

    public boolean openUsbDevice(UsbDevice device) {
        closeUsbDevice(this.device);
        if (device.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface itf = device.getInterface(0);
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null || !conn.claimInterface(itf, true)) {
            if (conn != null) {
                conn.close();
            }
            return false;
        }
        in = null;
        out = null;
        for (int i = 0; i < itf.getEndpointCount(); i++) {
            UsbEndpoint ep = itf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
        }
        this.device = device;
        connection = conn;
        usbInterface = itf;
        return true;
    }

    public void closeUsbDevice(UsbDevice device) {
        if (connection == null || !this.device.equals(device)) {
            return;
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
        this.device = null;
    }

    /** @return the number of bytes sent, -1 on failure */
    public int write(byte[] data) {
        if (connection == null || out == null) {
            return -1;
        }
        return connection.bulkTransfer(out, data, data.length, TIMEOUT);
    }

    /**
     * Sends the request bufW to the device and reads its answer into bufR.
     *
     * @return the number of bytes read, -1 on failure
     */
    public int read(byte[] bufR, byte[] bufW, UsbDevice device) {
        if (connection == null || in == null || !this.device.equals(device) || write(bufW) < 0) {
            return -1;
        }
        return connection.bulkTransfer(in, bufR, bufR.length, TIMEOUT);
    }
}
