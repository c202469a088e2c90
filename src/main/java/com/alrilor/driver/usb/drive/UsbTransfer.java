/*
 * Moves bytes between the app and one USB device over the device's first interface. open resolves
 * an IN and an OUT endpoint, claims the interface and keeps the connection. read pulls packets
 * through receive into a shared RingBuffer until enough bytes are held, then hands out exactly the
 * requested count. write sends one block at once without buffering. Each transfer uses
 * bulkTransfer or an HID class control request, chosen by the type set for its direction; types
 * are read on every transfer, while endpoint indexes are read only inside open, so setInEndpoint
 * and setOutEndpoint must come before it.
 */
package com.alrilor.driver.usb.drive;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.alrilor.driver.utils.RingBuffer;

/**
 * USB 数据传输类：在设备的第一个接口上，按端点序号收发数据（未设序号时取该方向的第一个端点）。
 * bulk / interrupt 用 bulkTransfer；control 按 HID 报告收发（SET_REPORT / GET_REPORT）。
 * 收到的数据先进读缓存，read 从缓存取。
 */
public class UsbTransfer {
    /**
     * Used only by write; read takes its deadline from its caller.
     */
    private static final int TIMEOUT = 1000;     // 单次发送超时(毫秒)

    /**
     * none falls into the default branches, so receive and write both return -1.
     */
    public enum TransferType {
        control, interrupt, bulk, none
    }

    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Both directions use bulk until the setters change them.
     */
    private TransferType inType = TransferType.bulk;
    private TransferType outType = TransferType.bulk;
    /**
     * -1 makes open take the first endpoint of the matching direction; any other value is an
     * absolute index into the interface's endpoint list, whatever that endpoint's direction is.
     */
    private int inIndex = -1;
    private int outIndex = -1;
    /**
     * Keeps received bytes between read calls, so surplus bytes and bytes from a timed-out read
     * are served by later reads; bytes arriving while 4096 are unread are dropped.
     */
    private final RingBuffer buffer = new RingBuffer(4096);

    public UsbTransfer(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
    }

    public void setInType(TransferType inType) {
        this.inType = inType;
    }

    public void setOutType(TransferType outType) {
        this.outType = outType;
    }

    public void setInEndpoint(int index) {
        this.inIndex = index;
    }

    public void setOutEndpoint(int index) {
        this.outIndex = index;
    }

    /**
     * 打开设备并占用第一个接口
     */
    public boolean open() {
        // A device with no interface fails before any connection is opened.
        if (usbDevice.getInterfaceCount() == 0) {
            return false;
        }
        usbInterface = usbDevice.getInterface(0);
        // Endpoints are resolved before the connection opens and either may be null; a null
        // endpoint makes bulk and interrupt transfers in that direction return -1, while control
        // transfers still work.
        inEndpoint = findEndpoint(inIndex, UsbConstants.USB_DIR_IN);
        outEndpoint = findEndpoint(outIndex, UsbConstants.USB_DIR_OUT);
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }
        // true asks the system to detach a kernel driver bound to the interface; on failure the
        // fresh connection is closed and nulled, so the object looks unopened again.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            return false;
        }
        return true;
    }

    private UsbEndpoint findEndpoint(int index, int direction) {
        if (index >= 0) {
            // An index past the end gives null instead of an exception: index 3 on an interface
            // with 2 endpoints yields null.
            return index < usbInterface.getEndpointCount() ? usbInterface.getEndpoint(index) : null;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            if (usbInterface.getEndpoint(i).getDirection() == direction) {
                return usbInterface.getEndpoint(i);
            }
        }
        return null;
    }

    /**
     * 在超时时间内读满 length 个字节到 buf
     *
     * @return length，超时未读满返回 -1（已收到的数据留在缓存）
     */
    public int read(int length, byte[] buf, int timeoutMils) {
        if (connection == null) {
            return -1;
        }
        long start = System.currentTimeMillis();
        // One buffer, sized to the IN endpoint's max packet or 64 bytes when there is no endpoint,
        // is reused for every receive in this call.
        byte[] packet = new byte[inEndpoint != null ? inEndpoint.getMaxPacketSize() : 64];
        long left;
        // The time left is recomputed before each receive, so the whole call stays within
        // timeoutMils: with 1000 ms and a first receive taking 300 ms, the next gets about 700 ms.
        // A result of zero or less adds nothing and the loop tries again until time runs out.
        while (buffer.size() < length && (left = timeoutMils - (System.currentTimeMillis() - start)) > 0) {
            int n = receive(packet, (int) left);
            if (n > 0) {
                buffer.write(packet, 0, n);
            }
        }
        // Nothing is taken out on timeout, so partial data waits for the next read or for clear.
        if (buffer.size() < length) {
            return -1;
        }
        // Exactly length bytes leave the buffer even if more are held, and the rest stay queued;
        // buf must hold at least length bytes.
        byte[] data = new byte[length];
        buffer.read(data);
        System.arraycopy(data, 0, buf, 0, length);
        return length;
    }

    private int receive(byte[] packet, int timeout) {
        switch (inType) {
            case bulk:
            case interrupt:
                // Interrupt endpoints go through bulkTransfer too; the result is the byte count or
                // a negative value.
                return inEndpoint == null ? -1 : connection.bulkTransfer(inEndpoint, packet, packet.length, timeout);
            // 0xA1 is device-to-host, class, interface recipient; wValue 0x0100 asks for input
            // report id 0 from the claimed interface.
            case control:
                // HID GET_REPORT（输入报告）
                return connection.controlTransfer(0xA1, 0x01, 0x0100, usbInterface.getId(), packet, packet.length, timeout);
            default:
                return -1;
        }
    }

    /**
     * Received bytes not yet handed out by read.
     */
    public int available() {
        return buffer.size();
    }

    /**
     * 发送 b 的前 len 个字节
     *
     * @return 0 成功，-1 失败
     */
    public int write(byte[] b, int len) {
        if (connection == null) {
            return -1;
        }
        int n;
        switch (outType) {
            case bulk:
            case interrupt:
                n = outEndpoint == null ? -1 : connection.bulkTransfer(outEndpoint, b, len, TIMEOUT);
                break;
            // 0x21 is host-to-device, class, interface recipient; wValue 0x0200 sends output
            // report id 0.
            case control:
                // HID SET_REPORT（输出报告）
                n = connection.controlTransfer(0x21, 0x09, 0x0200, usbInterface.getId(), b, len, TIMEOUT);
                break;
            default:
                n = -1;
        }
        // Success needs all len bytes accepted in one transfer; a short count or a negative one
        // both give -1, with no retry.
        return n == len ? 0 : -1;
    }

    /**
     * Drops every buffered input byte; the connection is untouched.
     */
    public void clear() {
        buffer.clear();
    }

    /**
     * 释放接口并关闭连接
     */
    public boolean close() {
        // The interface is released first, because releaseInterface needs the connection still
        // open.
        release();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        // Returns true even when nothing was open.
        return true;
    }

    /**
     * 释放占用的接口
     */
    public void release() {
        // Does nothing when open never succeeded.
        if (connection != null && usbInterface != null) {
            connection.releaseInterface(usbInterface);
        }
    }
}
