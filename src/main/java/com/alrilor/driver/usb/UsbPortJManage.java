/*
 * Facade over UsbDrive with the same port calls as the Bluetooth driver. close discards the
 * UsbDrive, so every other method first checks for null and returns a neutral value (0, null or
 * -1). init and getUsbPermission create a fresh UsbDrive when none exists.
 */
package com.alrilor.driver.usb;

import android.content.Context;

import com.alrilor.driver.usb.drive.UsbDrive;
import com.alrilor.driver.utils.Logger;

// USB 端口驱动接口，操作转交给 UsbDrive
public class UsbPortJManage {
    private UsbDrive drive;

    public UsbPortJManage() {
        if (drive == null) {
            drive = new UsbDrive();
        }
    }

    public int available() {
        if (drive == null) return 0;
        return drive.available();
    }

    public void clear() {
        if (drive == null) return;
        drive.clear();
    }

    /**
     * Returns 0 when the transfer closed or no drive exists, and -1 otherwise.
     */
    public int close() {
        if (drive == null) return 0;
        boolean ret = drive.close();
        drive = null;
        return ret ? 0 : -1;
    }

    public void getUsbPermission(Object context) {
        if (context == null) return;
        if (drive == null) {
            drive = new UsbDrive();
        }
        drive.requestPermission((Context) context);
    }

    /**
     * device must be an Android Context; name is the port parameter string passed on to
     * UsbDrive.open.
     */
    public int init(Object device, String name) {
        if (drive == null) {
            drive = new UsbDrive();
        }
        int ret = drive.open((Context) device, name);
        Logger.i("init : " + ret);
        return ret;
    }

    public byte[] read(int length, int timeoutMils) {
        if (drive == null) return null;
        return drive.read(length, timeoutMils);
    }

    public int release() {
        if (drive == null) return 0;
        return drive.release();
    }

    public int write(byte[] bytes, int length) {
        if (drive == null) return -1;
        return drive.write(bytes, length);
    }

}
