/*
 * Static pass-throughs to android.util.Log at error, info, debug and verbose levels; one info
 * overload supplies a fixed tag.
 */
package com.alrilor.driver.utils;

import android.util.Log;

/**
 * 驱动日志，转交给 android.util.Log
 */
public class Logger {
    /**
     * Used by i(String) alone.
     */
    private static final String TAG = "alrilor";

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
