/*
 * Exposes the classic Bluetooth link as a byte-stream port by forwarding every call to the shared
 * manager singleton. init must run first, because it is the only place the manager field is
 * assigned. It fixes the connect timeout at 10000 ms and returns the manager's status code
 * unchanged.
 */
package com.alrilor.driver.bluetooth.classic;

import android.content.Context;

import com.alrilor.driver.bluetooth.classic.sub.BluetoothClassicManagerOptimized;

import java.util.concurrent.TimeUnit;

public class BluetoothClassicDrive {
    private BluetoothClassicManagerOptimized manager = null;

    public BluetoothClassicDrive() {
    }

    public int available() {
        return this.manager.available();
    }

    public void clear() {
        this.manager.clear();
    }

    public int close() {
        this.manager.disconnect();
        return 0;
    }

    /**
     * 蓝牙初始化，建立连接
     *
     * @param device 上下文
     * @param name   蓝牙设备地址
     * @return 连接返回值
     */
    public int init(Object device, String name) {
        manager = BluetoothClassicManagerOptimized.getInstance((Context) device);  // 单例模式
        return manager.connect(name, 10000, TimeUnit.MILLISECONDS);
    }

    public int release() {
        this.manager.release();
        this.manager = null;
        return 0;
    }

    /**
     * The manager returns either -1 or exactly length, so null here means the requested bytes did
     * not all arrive within timeout milliseconds.
     */
    public byte[] read(int length, int timeout) {
        byte[] bytes = new byte[length];
        int readLen = manager.readWithTimeout(length, bytes, timeout);
        if (readLen < 0 || readLen < length) {
            return null;
        }
        return bytes;
    }


    public int write(byte[] bytes, int length) {
        return manager.writeBytes(bytes, length) ? 0 : -1;
    }
}
