/*
 * Shows the close_screen layout while turning the display off through A64Utility, and keeps the
 * live instance in a static field so other code can call finishActivity, which turns the screen
 * back on, waits 2 s and finishes.
 */
package shine.shineplayer;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.alrilin.utilitylib.A64Utility;

public class CloseScreenActivity extends Activity{
  public static CloseScreenActivity mCloseScreenActivity = null;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.close_screen);
    mCloseScreenActivity = this;
    new A64Utility().CloseScreen();
  }

  public void finishActivity(){
    new A64Utility().OpenScreen();
    SystemClock.sleep(2000);
    finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mCloseScreenActivity = null;
  }
}
