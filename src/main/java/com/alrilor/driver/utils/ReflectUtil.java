/*
 * Calls BluetoothDevice pairing methods by name through reflection on whatever class the caller
 * passes; lookup and invocation errors are thrown to the caller.
 */
package com.alrilor.driver.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * 通过反射调用 BluetoothDevice 的配对方法
 */
public class ReflectUtil {

    /**
     * 设置配对 pin
     */
    public static void setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        // getDeclaredMethod sees only methods declared in btClass itself, so btClass must be the
        // declaring class; the pin is sent as bytes in the platform default charset.
        Method method = btClass.getDeclaredMethod("setPin", byte[].class);
        method.invoke(btDevice, pin.getBytes());
    }

    /**
     * 发起配对
     */
    public static void createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        // getMethod finds public methods, inherited ones included.
        Method method = btClass.getMethod("createBond");
        method.invoke(btDevice);
    }

    /**
     * 确认配对
     */
    public static void setPairingConfirmation(Class<?> btClass, BluetoothDevice btDevice, boolean confirm) throws Exception {
        Method method = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
        method.invoke(btDevice, confirm);
    }

    /**
     * 取消系统的配对输入框
     */
    public static void cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method method = btClass.getMethod("cancelPairingUserInput");
        method.invoke(btDevice);
    }
}
