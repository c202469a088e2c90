/*
 * Manages one RFCOMM link to a classic Bluetooth device as a process-wide singleton, with a
 * 4096-byte ring buffer for incoming data. connect checks the adapter and the address, registers a
 * broadcast receiver on its own handler thread and starts pairing with a fixed PIN. It then opens
 * the socket on a one-shot worker thread and bounds the wait with a timeout. The connected flag,
 * the socket and the streams are shared between the caller, that worker and the receiver thread.
 * readWithTimeout fills the ring buffer from the socket stream on demand, writeBytes writes
 * straight to the socket, and disconnect closes the streams and unregisters the receiver.
 */
package com.alrilor.driver.bluetooth.classic.sub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.alrilor.driver.utils.BtConstants;
import com.alrilor.driver.utils.Logger;
import com.alrilor.driver.utils.ReflectUtil;
import com.alrilor.driver.utils.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 经典蓝牙驱动类
 */

public class BluetoothClassicManagerOptimized {
    private final String TAG = "BluetoothClassicManagerOptimized";
    private static BluetoothClassicManagerOptimized instance = null;             // 单例模式-实例对象
    /**
     * Action of the pairing request broadcast; it is added to the receiver's filter and compared
     * against in onReceive.
     */
    private final String pairingAction = "android.bluetooth.device.action.PAIRING_REQUEST";
    private final BluetoothAdapter bluetoothAdapter;    // 蓝牙适配器
    /**
     * Set by ConnectCallable on the worker thread, set or cleared by the receiver for ACL events
     * of remoteDevice, and cleared by disconnect; disconnect closes the streams only while it is
     * true.
     */
    private boolean connected = false;                  // 蓝牙是否连接状态
    private Context appContext;                         // app 管理器对象
    private boolean receiverRegistered = false;         // 接收器是否已注册
    private BluetoothSocket socket = null;             // 蓝牙socket
    private InputStream inputStream = null;
    private OutputStream outputStream = null;           // 蓝牙输出流-向底层发送数据
    private BluetoothDevice remoteDevice = null;        // 蓝牙设备
    private BluetoothReceiver receiver = null;          // 蓝牙接收器-状态接收
    private HandlerThread receiverThread = null;        // 接收器广播处理线程
    /**
     * Chunk buffer for a single inputStream.read; each chunk of at most 1024 bytes is then
     * appended to the ring buffer.
     */
    byte[] readBuffer = new byte[1024];           //已经联通后，读数据缓存
    private RingBuffer buffer = null;                  // 读缓存队列
    /**
     * PIN used both when pairDevice starts bonding and when the receiver answers a pairing
     * request.
     */
    private String pinCode = "0000";                    // 配对pin

    private BluetoothClassicManagerOptimized(Context context) {
        appContext = context;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (buffer == null) {     // buffer为 4kb空间
            buffer = new RingBuffer(4096);
        }
    }

    /**
     * Only the first call builds the instance, and contexts passed later are ignored. The
     * application context is kept, which lives as long as the process rather than one screen.
     */
    public static BluetoothClassicManagerOptimized getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothClassicManagerOptimized(context.getApplicationContext());
        }
        return instance;
    }

    private boolean isAdapterEnabled() {
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "mBluetoothAdapter not initialized");
        }
        return bluetoothAdapter.isEnabled();  //android BluetoothAdapter 蓝牙适配器
    }

    private boolean hasAdapter() {
        return bluetoothAdapter != null;
    }

    /**
     * 取消发现
     *
     * @return 是否成功取消
     */
    private boolean cancelDiscovery() {
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "mBluetoothAdapter not initialized");
        }
        return bluetoothAdapter.cancelDiscovery();
    }

    /**
     * @return 是否正在发现
     */
    private boolean isDiscovering() {
        if (bluetoothAdapter == null) {
            Logger.e(TAG, "mBluetoothAdapter not initialized");
        }
        return bluetoothAdapter.isDiscovering();
    }

    /**
     * The receiverRegistered flag makes repeated connect calls register only one receiver and one
     * handler thread. Broadcasts are then delivered on that thread, not on the main thread.
     */
    private void registerReceiver() {
        if (!receiverRegistered) {
            // 注册广播接收器
            receiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(pairingAction);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED); // 蓝牙配对改变
            // 注册Receiver的时候，传入Handler，这样可以在新的线程接受广播
            HandlerThread mHandlerThread = new HandlerThread("BluetoothReceiverThread");
            mHandlerThread.start();
            receiverThread = mHandlerThread;
            Handler handler = new Handler(mHandlerThread.getLooper());
            // 注册Receiver
            appContext.registerReceiver(receiver, filter, null, handler);
            receiverRegistered = true;
        } else {
            Logger.i(TAG, "Not necessary , BluetoothReceiver has registered");
        }
    }

    /**
     * The handler thread is quit only after the receiver is unregistered, so it stops once no more
     * broadcasts are routed to it.
     */
    private void unregisterReceiver() {
        if (receiverRegistered) {
            appContext.unregisterReceiver(receiver);
            receiverRegistered = false;
            if (receiverThread != null) {
                receiverThread.quit();
                receiverThread = null;
            }
        }
    }

    // 缓存数据不足时，在超时时间内从输入流读取到缓存
    public int readWithTimeout(int length, byte buf[], int timeoutMils) {
        // Returns length or -1. When the ring buffer holds fewer than length bytes, it polls
        // inputStream until enough bytes are buffered or timeoutMils passes, and read is only
        // called when available() reports data. Example: length 10, 4 bytes buffered, timeout
        // 1000: chunks are appended until the size reaches 10; if 1000 ms pass with only 8
        // buffered, -1 is returned and those 8 bytes stay buffered. Bytes are copied out only once
        // the whole length is present.
        if (length > available()) {
            long readStart = System.currentTimeMillis();
            long currentTime = System.currentTimeMillis();
            while ((currentTime - readStart) < timeoutMils) {
                try {
                    if (inputStream.available() > 0) {
                        int readLen = inputStream.read(readBuffer);
                        Logger.d(TAG, "readLen = " + readLen);
                        if (readLen > 0) {
                            buffer.write(readBuffer, 0, readLen);  // 如果远程端一次传送大于1024數據該如何处理
                        }
                    } else {
                        currentTime = System.currentTimeMillis();
                    }
                    if (available() >= length) {
                        break;
                    }
                    currentTime = System.currentTimeMillis();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A stream error ends the read with -1 and leaves the bytes already buffered
                    // in place.
                    return -1;
                }

            }
            if (available() < length) {
                return -1;
            }
        }
        // RingBuffer.read fills buf, which BluetoothClassicDrive.read sizes to length.
        buffer.read(buf);
        return length;
    }

    // 停止发现、请求蓝牙连接、连接、注册状态广播接收器
    public int connect(String address, long timeout, TimeUnit unit) {
        // Return codes: -4 no adapter, -5 adapter off, -3 invalid address, -2 connect timed out,
        // -1 connect failed or was interrupted, 0 connected. Discovery is cancelled first because
        // an active scan slows down a connection attempt.
        if (!hasAdapter()) {
            return -4;
        }
        if (!isAdapterEnabled()) {
            return -5;
        }
        if (isDiscovering()) { //蓝牙发现
            cancelDiscovery();
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {   //检查蓝牙设备地址,键测字符是否为大写
            return -3;
        }
        // An existing link is torn down first, which also unregisters the receiver before it is
        // registered again below.
        if (connected) {
            disconnect();
        }
        //注册状态广播接收器，如果已经注册，不进行重复注册
        registerReceiver();
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);    // 获取地址对应的远程蓝牙设备
        // Pairing is only started here and its outcome is not awaited; a pairing request broadcast
        // for this device is answered by the receiver.
        pairDevice(remoteDevice, pinCode);
        // The blocking socket connect runs on a single worker so that future.get can bound the
        // wait. shutdownNow in the finally block interrupts that worker whatever the outcome.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 说明：submit 方法是异步执行，get阻塞等待,超时时间后抛出异常
        Future<Boolean> future = (Future<Boolean>) executor.submit(new ConnectCallable());
        try {
            // 传入超时时间，返回打开指定设备的结果
            Boolean result = future.get(timeout, unit);
            // A null result maps to -1 and true maps to 0.
            return result == null ? -1 : (result ? 0 : -1);
        } catch (InterruptedException e) {
            e.printStackTrace();
            future.cancel(true);
            // Restores the interrupt flag of the calling thread, then falls through to -1.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
            future.cancel(true);
            // Timeout is the only path that returns -2.
            return -2;
        } finally {
            executor.shutdownNow();
        }
        return -1;
    }

    /**
     * 反射方法，调用 配对设备方法
     *
     * @param btDev  待配对的设备
     * @param pinStr 配对pin
     * @return 是否发起了配对
     */
    public boolean pairDevice(BluetoothDevice btDev, String pinStr) {
        // Returns true only when bonding was requested for a device that was not yet bonded. It
        // returns false for an already bonded device and when either ReflectUtil call throws.
        if (btDev.getBondState() != BluetoothDevice.BOND_BONDED)   //如果未绑定
        {
            try {
                Logger.d("pairdDevice", "NOT BOND_BONDED");
                // 调用隐藏方法 setPin 设置 Pin匹配键
                ReflectUtil.setPin(btDev.getClass(), btDev, pinStr);
                // 调用隐藏方法 createBond  配对设备
                ReflectUtil.createBond(btDev.getClass(), btDev);
                return true;
            } catch (Exception e) {
                Logger.d("pairdDevice", "setPiN failed!");
                e.printStackTrace();
            }
        } else {
            Logger.d("paird", "HAS BOND_BONDED");
        }
        return false;
    }

    /**
     * Writes the first length bytes and flushes. Returns false when no output stream has been
     * opened yet or when the write throws.
     */
    public boolean writeBytes(byte[] bytes, int length) {
        try {
            if (outputStream != null) {
                outputStream.write(bytes, 0, length);
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int available() {
        return buffer.size();
    }

    public void clear() {
        buffer.clear();
    }

    /**
     * The streams and the socket are closed only while connected is true. The receiver is
     * unregistered and the flag is cleared in every case.
     */
    public void disconnect() {   // 断开蓝牙连接
        if (connected) {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver();  //注销
        connected = false;       //状态变量
    }

    public int release() {
        return 0;
    }

    /**
     * Runs on the connect worker thread. It stores the socket and both streams in the outer fields
     * and returns the connected flag as its result.
     */
    private class ConnectCallable implements Callable {

        @Override
        public Boolean call() throws Exception {
            // An insecure RFCOMM socket to the service UUID from BtConstants, so the link does not
            // require an authenticated link key.
            try {
                // 创建手机到蓝牙设备的连接
                socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(BtConstants.RFCOMM_UUID);
                // 连接
                socket.connect();   // 带超时时间的连接方法尚未实现
                // 获取输入输出流
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                connected = true;
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the socket is closed and false is returned.
                connected = false;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            }
            return connected;
        }
    }

    /**
     * 蓝牙相关状态接收器
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        /**
         * Runs on the handler thread from registerReceiver. The ACL and pairing branches act only
         * on events whose device address equals remoteDevice; bond state changes are only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //蓝牙连接上的状态改变
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) { //连接蓝牙成功
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.d(TAG, "ACTION_ACL_CONNECTED : " + (remoteDevice.getName() == null ? "no_name" : remoteDevice.getName()));
                if (remoteDevice.getAddress().equals(BluetoothClassicManagerOptimized.this.remoteDevice.getAddress())) {
                    BluetoothClassicManagerOptimized.this.connected = true;
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                BluetoothDevice remoteDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.d(TAG, "ACTION_ACL_DISCONNECTED : " + (remoteDevice.getName() == null ? "no_name" : remoteDevice.getName()));
                if (remoteDevice.getAddress().equals(BluetoothClassicManagerOptimized.this.remoteDevice.getAddress())) {
                    BluetoothClassicManagerOptimized.this.connected = false;
                }
            } else if (action.equals(pairingAction)) {  // 蓝牙配对动作变化
                // 从intent中获取设备
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.d(TAG, "PAIRING_REQUEST");
                BluetoothDevice targetDevice = BluetoothClassicManagerOptimized.this.remoteDevice;
                if (btDevice == null || targetDevice == null
                        || !btDevice.getAddress().equals(targetDevice.getAddress())) {
                    return;
                }
                // Calls the ReflectUtil helpers to set the PIN, confirm pairing and cancel pairing
                // input, in that order; an exception in any step skips the rest.
                try {
                    //1.设置配对pin
                    ReflectUtil.setPin(btDevice.getClass(), btDevice, pinCode);
                    //2.确认配对
                    ReflectUtil.setPairingConfirmation(btDevice.getClass(), btDevice, true);
                    //3.取消系统配对输入
                    ReflectUtil.cancelPairingUserInput(btDevice.getClass(), btDevice);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) { // 蓝牙配对状态变化
                String changeFlag = null;
                // A missing or unrecognized bond state returns without logging.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)) {
                    case BluetoothDevice.BOND_NONE:
                        changeFlag = "BOND_NONE";
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        changeFlag = "BOND_BONDING";
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        changeFlag = "BOND_BONDED";
                        break;
                    default:
                        return;
                }
                Logger.d(TAG, changeFlag);
            }
        }
    }
}
