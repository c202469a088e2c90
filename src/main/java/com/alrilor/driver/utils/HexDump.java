/*
 * Turns hex text into raw bytes, two characters per byte, with no state.
 */
package com.alrilor.driver.utils;

/**
 * 十六进制字符串工具
 */
public class HexDump {

    /**
     * 十六进制字符串转字节数组，每两个字符一个字节（"0A1b" -> {0x0A, 0x1B}），末尾落单的字符忽略
     */
    public static byte[] hexStringToByteArray(String s) {
        // Integer division drops an odd last character: length 5 gives 2 bytes.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
                    | Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }
}
