package com.ys.myapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the "haixin" system board's SDK (only the members the app calls). That board is
 * absent here: each call is only logged.
 */
public class MyManager {
    private static final String TAG = "MyManager";
    private static MyManager instance;

    public static synchronized MyManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyManager();
        }
        return instance;
    }

    public void bindAIDLService(Context context) {
        Log.w(TAG, "no system board: bindAIDLService");
    }

    public void turnOnBacklight() {
        Log.w(TAG, "no system board: turnOnBacklight");
    }

    public void turnOffBacklight() {
        Log.w(TAG, "no system board: turnOffBacklight");
    }

    public void reboot() {
        Log.w(TAG, "no system board: reboot");
    }
}
