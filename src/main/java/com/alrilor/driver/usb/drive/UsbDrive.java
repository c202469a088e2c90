/*
 * Finds an attached USB device from a fixed vendor/product list, checks or requests the user's
 * permission for it, and wraps it in a UsbTransfer that does the actual reads and writes.
 * requestPermission and open both look up the device. open reuses a manager and device cached by
 * an earlier call and otherwise looks them up itself. For every listed device but one, the port
 * parameter string sets the endpoint types and numbers. close drops all cached state, so the next
 * open starts from a fresh lookup.
 */
package com.alrilor.driver.usb.drive;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alrilor.driver.utils.Logger;

/**
 * USB驱动类
 */

public class UsbDrive {
    private final String TAG = "UsbDrive";
    private UsbManager usbManager;  // usb 设备管理器
    private UsbDevice usbDevice;    // usb 设备
    private UsbTransfer transfer;   // usb 数据传输类

    /**
     * @param table 端口参数
     * @return 是否匹配上
     */
    private boolean matchVidPid(String table) {
        // The format is vid:pid:inType:outType:inEndpoint:outEndpoint, with vid and pid in hex and
        // the endpoints in decimal. Example: "abcd:1234:bulk:interrupt:1:2" matches vendor 43981
        // and product 4660 and sets bulk in, interrupt out and endpoints 1 and 2. Type names
        // compare case-insensitively and unknown names become none. Returns false for a null or
        // empty string or when the ids differ from usbDevice.
        if (table == null || table.length() == 0) {
            return false;
        }
        String[] splitarr = table.split(":");
        int vid = Integer.parseInt(splitarr[0], 16);
        int pid = Integer.parseInt(splitarr[1], 16);
        Logger.v(TAG, "compareVidPid :  table vid =" + Integer.toHexString(vid) + " pid= " + Integer.toHexString(pid));
        Logger.v(TAG, "compareVidPid :  device vid =" + Integer.toHexString(usbDevice.getVendorId()) + " pid= " + Integer.toHexString(usbDevice.getProductId()));
        if (vid == usbDevice.getVendorId() && pid == usbDevice.getProductId()) {
            Logger.v(TAG, "compareVidPid : OK  vid =" + Integer.toHexString(vid) + " pid= " + Integer.toHexString(pid));
            if (transfer != null) {
                String in = splitarr[2];
                String out = splitarr[3];
                if (in.equalsIgnoreCase(UsbTransfer.TransferType.control.name())) {
                    transfer.setInType(UsbTransfer.TransferType.control);
                } else if (in.equalsIgnoreCase(UsbTransfer.TransferType.interrupt.name())) {
                    transfer.setInType(UsbTransfer.TransferType.interrupt);
                } else if (in.equalsIgnoreCase(UsbTransfer.TransferType.bulk.name())) {
                    transfer.setInType(UsbTransfer.TransferType.bulk);
                } else {
                    transfer.setInType(UsbTransfer.TransferType.none);
                }
                if (out.equalsIgnoreCase(UsbTransfer.TransferType.control.name())) {
                    transfer.setOutType(UsbTransfer.TransferType.control);
                } else if (out.equalsIgnoreCase(UsbTransfer.TransferType.interrupt.name())) {
                    transfer.setOutType(UsbTransfer.TransferType.interrupt);
                } else if (out.equalsIgnoreCase(UsbTransfer.TransferType.bulk.name())) {
                    transfer.setOutType(UsbTransfer.TransferType.bulk);
                } else {
                    transfer.setOutType(UsbTransfer.TransferType.none);
                }
                int inId = Integer.parseInt(splitarr[4]);
                int outId = Integer.parseInt(splitarr[5]);

                transfer.setInEndpoint(inId);
                transfer.setOutEndpoint(outId);
            }
            return true;
        }
        Logger.v(TAG, "compareVidPid : failed  vid =" + Integer.toHexString(usbDevice.getVendorId()) + " pid= " + Integer.toHexString(usbDevice.getProductId()));
        return false;
    }

    /**
     * 查找已插入的符合条件的USB设备
     *
     * @return 找到的USB设备，未找到返回null
     */
    private UsbDevice findDevice() {
        // Returns the first device in the manager's list whose vendor and product ids, compared as
        // decimal values, appear in the list below; the order is that of the map from
        // getDeviceList.
        Logger.i("--------------------->usb count =" + usbManager.getDeviceList().size());
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Logger.i("--------------------->  vid:" + String.format("%04X", device.getVendorId()) + " Pid:" + String.format("%04X", device.getProductId()));

            // 支持的 VID/PID 名单
            if ((device.getVendorId() == 9595 && device.getProductId() == 12305)
                    || (device.getVendorId() == 9595 && device.getProductId() == 12304)
                    || (device.getVendorId() == 9595 && device.getProductId() == 12306)
                    || (device.getVendorId() == 9595 && device.getProductId() == 40961)
                    || (device.getVendorId() == 9595 && device.getProductId() == 40963)
                    || (device.getVendorId() == 1137 && device.getProductId() == 28674)
                    || (device.getVendorId() == 1137 && device.getProductId() == 28675)
                    || (device.getVendorId() == 1137 && device.getProductId() == 41234)
                    || (device.getVendorId() == 8215 && device.getProductId() == 16)) {

                return device;
            }
        }
        return null;
    }

    /**
     * 建立操作对象
     *
     * @param device 上下文
     * @param name   端口参数(vid:pid:输入类型:输出类型:输入端点:输出端点)
     * @return 连接状态
     */
    public int open(Context device, String name) {
        // Returns 0 on success, -2 when the name does not match or the transfer fails to open, -3
        // without permission, and -4 when no listed device is attached. For vendor 8215, product
        // 16 the name is ignored.
        if (usbManager != null && usbDevice != null) {
            if (!usbManager.hasPermission(usbDevice)) {
                return -3;
            }
            // Reuse path for a manager and device cached by requestPermission or an earlier open;
            // any previous transfer is closed before a new one is created.
            if (transfer != null) {
                transfer.close();
            }
            transfer = new UsbTransfer(usbManager, usbDevice);

            if (usbDevice.getVendorId() == 8215 && usbDevice.getProductId() == 16) {
                return transfer.open() ? 0 : -2;
            }

            // matchVidPid must run before transfer.open because it sets the endpoint types and
            // ids; when it fails, open is not attempted.
            return matchVidPid(name) && transfer.open() ? 0 : -2;
        }
        usbManager = (UsbManager) device.getSystemService(Context.USB_SERVICE);
        usbDevice = findDevice();
        if (usbDevice == null) {
            return -4;
        }
        if (usbManager.hasPermission(usbDevice)) {
            transfer = new UsbTransfer(usbManager, usbDevice);
            if (usbDevice.getVendorId() == 8215 && usbDevice.getProductId() == 16) {
                return transfer.open() ? 0 : -2;
            }
            return matchVidPid(name) && transfer.open() ? 0 : -2;
        } else {
            return -3;
        }
    }

    /**
     * 读取数据
     *
     * @param length      读取长度
     * @param timeoutMils 超时时间(毫秒)
     * @return 读取到的数据，失败返回null
     */
    public byte[] read(int length, int timeoutMils) {
        // As in the Bluetooth read, a result shorter than length yields null rather than a partial
        // array.
        if (transfer == null) {
            return null;
        }
        byte[] buf = new byte[length];
        int readLen = transfer.read(length, buf, timeoutMils);
        if (readLen < 0 || readLen < length) {
            return null;
        }
        return buf;
    }

    /**
     * @return 缓存中的数据长度
     */
    public int available() {
        if (transfer == null) {
            return 0;
        }
        return transfer.available();
    }

    /**
     * 发送数据
     *
     * @param b   发送数据的缓存
     * @param len 发送数据长度
     * @return 发送状态
     */
    public int write(byte[] b, int len) {
        if (transfer != null) {
            return transfer.write(b, len);
        }
        // -70 means open never created a transfer or close removed it.
        return -70;
    }

    /**
     * 请求USB 权限
     */
    public void requestPermission(Context device) {
        // Clears the cached manager and device before a new lookup, then asks the user only if
        // permission is missing. The answer is broadcast with action com.alrilor.usb, and open
        // later sees it through hasPermission.
        if (usbManager != null) {
            usbManager = null;
        }
        if (usbDevice != null) {
            usbDevice = null;
        }
        usbManager = (UsbManager) device.getSystemService(Context.USB_SERVICE);
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                device,
                0,
                new Intent(("com.alrilor" + ".usb")),
                0
        );
        usbDevice = findDevice();
        if (usbManager == null || usbDevice == null || mPermissionIntent == null)
            return;
        if (!usbManager.hasPermission(usbDevice)) {
            // 向用户申请权限
            usbManager.requestPermission(usbDevice, mPermissionIntent);
        }
    }

    public void clear() {
        if (transfer == null) {
            return;
        }
        transfer.clear();
    }

    /**
     * 关闭USB连接
     */
    public boolean close() {
        // Returns true when there was no transfer. All three fields are cleared, so open takes its
        // lookup path again.
        boolean closed = true;
        if (transfer != null) {
            closed = transfer.close();
        }
        usbManager = null;
        usbDevice = null;
        transfer = null;
        return closed;
    }

    /**
     * Releases the transfer but, unlike close, keeps it and the cached device.
     */
    public int release() {
        if (transfer != null) {
            transfer.release();
        }
        return 0;
    }
}
