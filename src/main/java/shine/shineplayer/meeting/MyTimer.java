package shine.shineplayer.meeting;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Only the first schedule(task, delay) call reaches Timer; any later call is logged and its task
 * is dropped.
 */
public class MyTimer extends Timer {
    private boolean alreadysetFlag = false;
    public void cancel() {
        super.cancel();
    }

    public MyTimer(boolean isDaemon) {
        super(isDaemon);
    }
    public MyTimer(){

    }

    @Override
    public void schedule(TimerTask task, long delay) {
        if(alreadysetFlag){
            Log.i("info", "timer意外 没有销毁"+this.toString());
        }else{
            super.schedule(task, delay);
            alreadysetFlag = true;
        }
    }
}
