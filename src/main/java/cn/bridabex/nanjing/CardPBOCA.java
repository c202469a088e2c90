/*
 * Drives a USB card reader picked out by fixed vendor and product IDs. CardOpenDevice finds the
 * device, claims one interface, records its endpoints and sends a ten-byte power command, then
 * returns the open connection. CardTransmit puts a ten-byte header carrying the command length in
 * front of a command, sends it on the bulk OUT endpoint and reads the reply from bulk IN.
 * AnalyticalResult takes the payload out of the reply and it is handed to the registered CallBack.
 * mBackgroundRunnable sends a fixed command every 300 ms in the same way, and because it and
 * CardTransmit hold cardlock across each send and receive, their request and reply pairs do not
 * interleave.
 */
package cn.bridabex.nanjing;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CardPBOCA {

    private static final String TAG = "NanJingCardPBOCA";
    /**
     * Device chosen by CardOpenDevice; findIntfAndEpt returns 0x01 while this is null.
     */
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mDeviceConnection;
    /**
     * Filled by getEndpoint from the claimed interface; the transfers in this class go through
     * epOut and epIn.
     */
    private UsbEndpoint epIntEndpointIn, epIntEndpointOut, epOut, epIn;
    private UsbInterface mInterface;
    private UsbManager manager;
    /**
     * Held by CardTransmit and mBackgroundRunnable from send until the reply is read, so one
     * exchange's reply cannot be taken by the other.
     */
    Lock cardlock = new ReentrantLock();
    private CallBack callBack;

    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    /**
     * Receives the payload bytes and their count; it runs on the thread that did the transfer,
     * while cardlock is still held.
     */
    public interface CallBack {
        //回调函数，用于接收返回值
        void Recv(byte[] readBuff, int recvLen);
    }

    /**
     * Little-endian: the lowest byte goes first, so 300 (0x012C) gives {0x2C, 0x01, 0x00, 0x00}.
     */
    private static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    /**
     * Uppercase, two characters per byte, starting at offset; for example {0x0A, 0xFF} gives
     * "0AFF". The parameter length is reused as the end index.
     */
    private static String toHexString(byte[] byteArray, int offset, int length) {
        final char[] hexChars = new char[length * 2];
        int p = 0;
        length = length + offset;
        for (int i = offset; i < length; ++i) {
            final int v = byteArray[i] & 0xFF;
            hexChars[p++] = HEX[v >> 4 & 0x0F];
            hexChars[p++] = HEX[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Both CardTransmit and the runnable check for null before calling, so with no callback the
     * results are only logged.
     */
    public void CardSetDevAttr(CallBack callback) {
        callBack = callback;
    }

    /**
     * 作为入口
     */
    public UsbDeviceConnection CardOpenDevice(Context mContext) {
        // Returns null at each failure point: no USB service, no matching device, any nonzero code
        // from findIntfAndEpt, or a failed power send or reply.
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return null;
        }
        writeLogtoFile("usb设备：", String.valueOf(manager.toString()));
        Log.i(TAG, "usb设备：" + manager.toString());
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Log.i(TAG, "usb设备：" + String.valueOf(deviceList.size()));
        writeLogtoFile("usb设备：", String.valueOf(deviceList.size()));
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        ArrayList<String> sb = new ArrayList<String>();
        while (deviceIterator.hasNext()) {
            UsbDevice _device = deviceIterator.next();
            sb.add(String.valueOf(_device.getVendorId()));
            sb.add(String.valueOf(_device.getProductId()));

            writeLogtoFile("usb设备： VID", String.valueOf(_device.getVendorId()));
            writeLogtoFile("usb设备： PID", String.valueOf(_device.getProductId()));

            // VID = 8898, PID = 8755
            if (_device.getVendorId() == 8898 && _device.getProductId() == 8755) {
                mUsbDevice = _device;
                Log.i(TAG, "找到设备");
                writeLogtoFile("usb设备：", "找到设备");
            }
        }

        if (mUsbDevice == null) {
            return null;
        }

        // Looking for intf and ep
        if (findIntfAndEpt() != 0) {
            return null;
        }

        // 发送pow
        byte pow[] = {0x62, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte recv_pow[] = new byte[128];
        byte send_pow[];
        send_pow = Arrays.copyOf(pow, pow.length);

        writeLogtoFile("发送pow信息：", "开始发送准备命令");
        int send_res = mDeviceConnection.bulkTransfer(epOut, send_pow, send_pow.length, 5000);
        writeLogtoFile("发送pow：", "已经发送");
        if (send_res < 0) {
            writeLogtoFile("发送pow：", "发送失败");
            // The interface claimed in findIntfAndEpt is released before the connection is closed.
            mDeviceConnection.releaseInterface(mInterface);
            mDeviceConnection.close();
            return null;
        }
        // Accepts up to 128 bytes within 10 seconds; a non-negative count is accepted and the
        // content is only logged.
        int recv_res = mDeviceConnection.bulkTransfer(epIn, recv_pow, recv_pow.length, 10000);
        writeLogtoFile("接收pow返回值：", String.valueOf(recv_res));
        if (recv_res < 0) {
            writeLogtoFile("接收pow返回值：", String.valueOf(recv_res));
            mDeviceConnection.releaseInterface(mInterface);
            mDeviceConnection.close();
            return null;
        }
        writeLogtoFile("接收pow返回值：", toHexString(recv_pow, 0, recv_pow.length));

        return mDeviceConnection;
    }

    /**
     * Returns 0 on success, or 0x01 for no device, 0x02 if open fails, 0x03 if the claim fails,
     * 0x04 without permission, 0x05 for no interface, or 0x06 passed up from getEndpoint.
     */
    private int findIntfAndEpt() {
        if (mUsbDevice == null) {
            Log.i(TAG, "没有找到设备");
            writeLogtoFile("设备信息：", "没有找到设备");
            return 0x01;
        }

        writeLogtoFile("接口个数：", String.valueOf(mUsbDevice.getInterfaceCount()) + " ");
        int i = 0;
        // 查找接口，枚举接口拿出我们要的
        for (; i < mUsbDevice.getInterfaceCount(); i++) {
            UsbInterface intf = mUsbDevice.getInterface(i);
            Log.d(TAG, i + " " + intf);
            writeLogtoFile("设备信息：", i + " " + intf);
            int subclass = intf.getInterfaceSubclass();
            int mclass = intf.getInterfaceClass();
            // The first interface with subclass 0 and class 11 is kept; the loop stops there.
            if (subclass != 0 || mclass != 11) {
                writeLogtoFile("subclass-1：", String.valueOf(subclass) + " ");
                writeLogtoFile("mclass-1：", String.valueOf(mclass) + " ");
                continue;
            }
            writeLogtoFile("subclass：", String.valueOf(subclass) + " ");
            writeLogtoFile("mclass：", String.valueOf(mclass) + " ");
            mInterface = intf;
            break;
        }

        if (mInterface != null) {
            // Permission must already be granted; the method gives 0x04 and does not request it.
            if (manager.hasPermission(mUsbDevice)) {
                UsbDeviceConnection connection = manager.openDevice(mUsbDevice);
                if (connection == null) {
                    writeLogtoFile("设备信息：", "打开设备失败");
                    return 0x02;
                }
                // With force set to true, Android detaches any kernel driver bound to the
                // interface before claiming it.
                if (connection.claimInterface(mInterface, true)) {
                    Log.i(TAG, "找到接口");
                    writeLogtoFile("设备信息：", "找到接口");
                    mDeviceConnection = connection;
                    int n = getEndpoint(mDeviceConnection, mInterface);
                    if (n != 0) {
                        return n;
                    }
                } else {
                    connection.close();
                    return 0x03;
                }
            } else {
                writeLogtoFile("设备信息：", "没有权限");

                Log.i(TAG, "没有权限");
                return 0x04;
            }
        } else {
            writeLogtoFile("设备信息：", "没有找到接口");
            Log.i(TAG, "没有找到接口");
            return 0x05;
        }
        return 0;
    }

    /**
     * Scans every endpoint of the interface; if there are several of one type and direction, the
     * last one wins.
     */
    private int getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {

        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epOut = ep;
                    /*返回此端点的编号（0..15）*/
                    writeLogtoFile("getEndpoint：", "Find the BulkEndpointOut-OUT" + epOut.getEndpointNumber());
                } else {
                    epIn = ep;
                    writeLogtoFile("getEndpoint：", "Find the BulkEndpointIn-IN" + epIn.getEndpointNumber());
                }

            }
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    epIntEndpointOut = ep;
                    writeLogtoFile("getEndpoint：", "find the InterruptEndpointOut-OUT" + epIntEndpointOut.getEndpointNumber());
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    epIntEndpointIn = ep;
                    writeLogtoFile("getEndpoint：", "find the InterruptEndpointIn-IN" + epIntEndpointIn.getEndpointNumber());
                }
            }
        }

        // 0x06 is returned only when none of the four endpoints was found.
        if (epOut == null && epIn == null && epIntEndpointOut == null && epIntEndpointIn == null) {
            return 0x06;
        }

        return 0;
    }

    Runnable mBackgroundRunnable = new Runnable() {
        @Override
        public void run() {

            // The 0x06 in header[1] is the payload length, in the same length field CardTransmit
            // fills, making 16 bytes in all.
            byte header[] = {0x6f, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            byte payload[] = {0x7e, 0x50, 0x00, 0x00, 0x00, 0x00};
            byte sendbuff[] = new byte[header.length + payload.length];

            while (true) {
                try {
                    // The sleep happens before the lock is taken, so CardTransmit can acquire the
                    // lock between polls; an interrupt is printed and polling goes on.
                    Thread.sleep(300);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                writeLogtoFile("Runnable：", "进入");
                try {
                    cardlock.lock();
                    writeLogtoFile("Runnable锁定：", "进入");
                    System.arraycopy(header, 0, sendbuff, 0, header.length);
                    System.arraycopy(payload, 0, sendbuff, header.length, payload.length);
                    byte recvbuff[] = new byte[1024];
                    writeLogtoFile("Runnable-发送指令：", "7e 50 00 00 00 00");
                    int ret = mDeviceConnection.bulkTransfer(epOut, sendbuff, sendbuff.length, 5000);

                    // a failed transfer ends the polling loop
                    if (ret < 0) {
                        writeLogtoFile("Runnable-CardTransmit：", "发送指令失败");
                        // Returning from inside the try still runs finally, so the lock is
                        // released before the loop ends.
                        return;
                    }

                    writeLogtoFile("Runnable-CardTransmit：", "发送指令完成");
                    ret = mDeviceConnection.bulkTransfer(epIn, recvbuff, recvbuff.length, 10000);
                    writeLogtoFile("Runnable-CardTransmit返回值：", String.valueOf(ret));
                    if (ret < 0) {
                        writeLogtoFile("接收Runnable-CardTransmit返回值：", String.valueOf(ret));
                        return;
                    }

                    // Two passes: with a null target AnalyticalResult only gives the length, then
                    // the buffer of that size is filled.
                    int nResultLen = AnalyticalResult(recvbuff, null);
                    byte tmp[] = new byte[nResultLen];
                    nResultLen = AnalyticalResult(recvbuff, tmp);

                    writeLogtoFile("接收Runnable-CardTransmit返回值：", toHexString(tmp, 0, tmp.length));

                    // Only replies with more than 2 payload bytes reach the callback.
                    if (nResultLen > 2) {
                        writeLogtoFile("接收Runnable-CardTransmit返回值：", toHexString(recvbuff, 0, recvbuff.length));
                        if (callBack != null) {
                            callBack.Recv(tmp, nResultLen);
                        }
                    }
                } catch (Exception e) {
                    writeLogtoFile("Runnable：", "有异常");
                    System.out.println(e.getMessage());
                    writeLogtoFile("Runnable：", e.getMessage());
                    // After an exception the loop carries on with the next poll; finally has
                    // already unlocked.
                    continue;
                } finally {
                    writeLogtoFile("Runnable：", "进入finally--解锁");
                    cardlock.unlock();
                }
            }
        }
    };

    /**
     * Returns -1 if len is under 5, 1 if cardPort is null, 2 if the send fails, 3 if the receive
     * fails, 4 for an empty or unparsable reply, or 0 once the callback has run.
     */
    public int CardTransmit(UsbDeviceConnection cardPort, byte[] cmd, int len) {
        byte header[] = {0x6f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        writeLogtoFile("CardTransmit：", "进入");
        if (len < 5) {
            return -1;
        }
        int ret = 0;
        if (cardPort == null) {
            return 1;
        }

        try {
            cardlock.lock();
            writeLogtoFile("CardTransmit锁定：", "进入");
            int payloadlen = len;
            byte tmp[] = intToBytes(payloadlen);

            // For len 300 the bytes from intToBytes are 0x2C, 0x01, so header[1]=0x2C and
            // header[2]=0x01; for len 20 only header[1]=0x14 is set.
            if (len > 0xff) {
                header[1] = tmp[0];
                header[2] = tmp[1];
            } else {
                header[1] = tmp[0];
            }
            writeLogtoFile("CardTransmit：", "计算完发送长度");

            // The header fills bytes 0 to 9 and the command follows; cmd must hold at least len
            // bytes, or arraycopy throws.
            byte[] sendcmd = new byte[len + 10];
            System.arraycopy(header, 0, sendcmd, 0, header.length);

            System.arraycopy(cmd, 0, sendcmd, 10, len);
            writeLogtoFile("CardTransmit：", "开始发送准备命令------------");
            writeLogtoFile("CardTransmit：", toHexString(sendcmd, 0, sendcmd.length - 10));

            // The transfer uses the connection stored by CardOpenDevice; cardPort is only checked
            // for null.
            ret = mDeviceConnection.bulkTransfer(epOut, sendcmd, sendcmd.length, 5000);

            if (ret < 0) {
                writeLogtoFile("CardTransmit：", "发送指令失败");
                return 2;
            }
            writeLogtoFile("CardTransmit：", "发送指令完成");
            byte[] recv = new byte[1024];
            ret = mDeviceConnection.bulkTransfer(epIn, recv, recv.length, 10000);
            writeLogtoFile("CardTransmit返回值：", String.valueOf(ret));
            if (ret < 0) {
                writeLogtoFile("接收CardTransmit返回值：", String.valueOf(ret));
                return 3;
            }

            // The length is 0 when the reply does not start with 0x80 or its length field is out
            // of range, which leads to return code 4.
            int nResultLen = AnalyticalResult(recv, null);
            writeLogtoFile("CardTransmit计算长度：", String.valueOf(nResultLen));
            byte tmp2[] = new byte[nResultLen];
            nResultLen = AnalyticalResult(recv, tmp2);

            writeLogtoFile("接收CardTransmit返回值：", toHexString(tmp2, 0, tmp2.length));
            if (nResultLen <= 0) {
                return 4;
            }
            if (callBack != null) {
                writeLogtoFile("CardTransmit", "mcallBack进入");
                callBack.Recv(tmp2, nResultLen);
            } else {
                writeLogtoFile("CardTransmit", "mcallBack==null");
            }
            writeLogtoFile("CardTransmit", "发送返回均结束");
        } finally {
            // Runs on every return inside the try, including codes 2, 3 and 4, so the lock is
            // never left held.
            cardlock.unlock();
            writeLogtoFile("CardTransmit解锁锁：", "进入");
        }
        return 0;
    }

    /**
     * Releases the interface stored in mInterface and closes the given connection; a null port
     * does nothing.
     */
    public void CardClose(UsbDeviceConnection cardPort) {
        if (cardPort == null) {
            return;
        }
        writeLogtoFile("CardClose", "关闭设备");
        cardPort.releaseInterface(mInterface);
        cardPort.close();
        return;
    }

    /**
     * A reply starting with 0x80 carries a little-endian payload length in bytes 1 to 4, and the
     * payload itself starts at byte 10. Any other first byte gives 0.
     */
    private int AnalyticalResult(byte[] response, byte result[]) {
        int ret = 0;
        byte tmp[] = new byte[4];
        if (response == null) {
            return -1;
        }

        if (response[0] == (byte) 0x80) {
            System.arraycopy(response, 1, tmp, 0, 4);
            ret = byteArray2int(tmp);
            // A length past the buffer is refused: with a 1024-byte reply the largest accepted
            // length is 1014.
            if (ret < 0 || ret > response.length - 10) {
                return 0;
            }
            if (result == null) {
                return ret;
            }

            // If the target is too small, the length is returned and nothing is copied.
            if (result.length < ret) {
                return ret;
            }
            System.arraycopy(response, 10, result, 0, ret);
        }
        return ret;
    }

    /**
     * Little-endian; the last four bytes of b are aligned to the right, so {0x2C, 0x01, 0x00,
     * 0x00} gives 300. A shorter array fills the high positions and the low ones are set to zero.
     */
    public static int byteArray2int(byte b[]) {
        byte result[] = new byte[4];
        for (int i = (result.length - 1), j = (b.length - 1); i >= 0; i--, j--) {
            if (j >= 0) {
                result[i] = b[j];
            } else {
                result[i] = 0;
            }
        }
        int nRet = ((result[3] & 0xFF) << 24) + ((result[2] & 0xFF) << 16) + ((result[1] & 0xFF) << 8) + (result[0] & 0xFF);
        return nRet;
    }

    private static void writeLogtoFile(String String, String info) {
    }
}
