package startest.ys.com.poweronoff;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the "haixin" system board's power on/off SDK (only the members the app calls).
 * That board is absent here: each call is only logged.
 */
public class PowerOnOffManager {
    private static final String TAG = "PowerOnOffManager";
    private static PowerOnOffManager instance;

    public static synchronized PowerOnOffManager getInstance(Context context) {
        if (instance == null) {
            instance = new PowerOnOffManager();
        }
        return instance;
    }

    public void clearPowerOnOffTime() {
        Log.w(TAG, "no system board: clearPowerOnOffTime");
    }

    public void shutdown() {
        Log.w(TAG, "no system board: shutdown");
    }

    /** Each time is {year, month (1-12), day, hour, minute}. */
    public void setPowerOnOff(int[] powerOn, int[] powerOff) {
        Log.w(TAG, "no system board: setPowerOnOff " + Arrays.toString(powerOn) + " " + Arrays.toString(powerOff));
    }
}
