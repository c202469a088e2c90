/*
 * Keeps one process-wide instance of the Application, created by Android. onCreate stores the
 * instance, builds a cached pool and a four-thread scheduled pool, and opens the private
 * shineplayer preferences. The HomeActivity handler is kept here so other components can post to
 * it.
 */
package shine.shineplayer;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import shine.shineplayer.xml.PAFInfo;

/**
 * The player's Application: the shared thread pools, preferences, play records and the handler of
 * the running HomeActivity.
 */
public class ShineApp extends Application {

  /**
   * Set before super.onCreate; getInstance returns null until Android creates the application.
   */
  private static ShineApp instance;

  /**
   * A copy-on-write list, so it can be iterated while other threads add or remove entries.
   */
  public static List<PAFInfo> pafInfo = new CopyOnWriteArrayList<>();

  public ExecutorService threadPool;
  public ScheduledExecutorService scheduledThreadPool;
  public SharedPreferences sharedPreferences;
  /**
   * Null until setHandler; VlcCastActivity checks for null before posting.
   */
  private Handler handler;

  public static ShineApp getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    instance = this;
    super.onCreate();
    threadPool = Executors.newCachedThreadPool();
    scheduledThreadPool = Executors.newScheduledThreadPool(4);
    sharedPreferences = getSharedPreferences("shineplayer", MODE_PRIVATE);
  }

  public Handler getHandler() {
    return handler;
  }

  public void setHandler(Handler handler) {
    this.handler = handler;
  }
}
