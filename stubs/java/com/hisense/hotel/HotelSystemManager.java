package com.hisense.hotel;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the "haixin55" system board's SDK (only the members the app calls). That board is
 * absent here: each call is logged and reports failure.
 */
public class HotelSystemManager {
    private static final String TAG = "HotelSystemManager";

    public HotelSystemManager(Context context) {
    }

    /** @return the install result, -1: not installed */
    public int upgradeAppPackage(String apkPath) {
        Log.w(TAG, "no system board: upgradeAppPackage " + apkPath);
        return -1;
    }

    public void shutdownScreen(int mode) {
        Log.w(TAG, "no system board: shutdownScreen " + mode);
    }

    public void rebootDevice() {
        Log.w(TAG, "no system board: rebootDevice");
    }

    public void setSystemTime_Year(int year, int month, int day) {
        Log.w(TAG, "no system board: setSystemTime_Year " + year + "-" + month + "-" + day);
    }

    public void setSystemTime_Hour(int hour, int minute, int second) {
        Log.w(TAG, "no system board: setSystemTime_Hour " + hour + ":" + minute + ":" + second);
    }

    public boolean setBootLogo(String dir) {
        Log.w(TAG, "no system board: setBootLogo " + dir);
        return false;
    }

    public boolean setBootAnimation(String dir) {
        Log.w(TAG, "no system board: setBootAnimation " + dir);
        return false;
    }

    public void setVolume(int volume) {
        Log.w(TAG, "no system board: setVolume " + volume);
    }
}
