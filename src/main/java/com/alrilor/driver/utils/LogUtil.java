/*
 * Passes upgrade messages straight to Android's error log.
 */
package com.alrilor.driver.utils;

import android.util.Log;

/**
 * 升级过程日志
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
