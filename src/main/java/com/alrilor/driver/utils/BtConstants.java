package com.alrilor.driver.utils;

import java.util.UUID;

/**
 * 经典蓝牙常量
 */
public class BtConstants {
    /**
     * 串口协议（SPP）的标准 UUID
     */
    public static final UUID RFCOMM_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
