/*
 * Relaunches the home screen after this app's own package is added. On the matching broadcast it
 * starts HomeActivity, posting the start to the Android main thread through an RxJava Flowable and
 * printing any error.
 */
package shine.shineplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import shine.shineplayer.log.GLog;

public class ReceiverForActiveTask extends BroadcastReceiver{

  @Override
  public void onReceive(Context context, Intent intent) {
    GLog.info("name:" + intent.getAction());

    // Reacts only to a package-added broadcast whose data string is "package:" and this app's id.
    if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && ("package:" + BuildConfig.APPLICATION_ID).equals(intent.getDataString())) {
      Flowable.just("").observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
          Intent intent1 = new Intent(context, HomeActivity.class);
          // Starting an activity from a receiver's non-activity context requires
          // FLAG_ACTIVITY_NEW_TASK.
          intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent1);
      },e->{
        e.printStackTrace();
      });

    }
  }
}
