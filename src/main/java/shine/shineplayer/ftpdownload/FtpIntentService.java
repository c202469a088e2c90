/*
 * Runs intents one at a time on a single background HandlerThread, in the manner of Android's
 * IntentService. Each start posts the intent with its startId to a handler on that thread. The
 * handler calls the subclass's onHandleIntent and then stopSelf(startId), which stops the service
 * only once the latest start has been handled. The thread's run sleeps briefly and runs the looper
 * once; if the loop throws, it quits the looper and stops the service.
 */
package shine.shineplayer.ftpdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public abstract class FtpIntentService extends Service {

	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	private String mName;
	private boolean mRedelivery;
	private  HandlerThread thread;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			onHandleIntent((Intent)msg.obj);
			stopSelf(msg.arg1);
		}
	}

	public FtpIntentService(String name) {
		super();
		mName = name;
	}
	
	public void setIntentRedelivery(boolean enabled) {
		mRedelivery = enabled;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	     // getLooper below blocks until super.run() has prepared the looper, so onCreate waits out
	     // the 20 ms sleep.
	     thread = new HandlerThread("IntentService[" +mName + "]") {
			@Override
			public void run() {
				
				// the looper is run at most once
				int flag=1;
				try {
					while(flag!=0) {
						if (Thread.interrupted()) {
							break;
						}
						Thread.sleep(20);
						super.run();
						flag=0;
					}
				} catch (InterruptedException e) {
				}catch (Exception exception) {
					exception.printStackTrace();
					mServiceLooper.quit();
					
					Log.i("info", "Exiting by Exception");
					FtpIntentService.this.stopSelf();
					
					return;
					
				}
				
			}
			
	     };
	     
	     // As a daemon, the worker thread does not by itself keep the JVM from exiting.
	     thread.setDaemon(true);

	     thread.start();
	     mServiceLooper = thread.getLooper();
	     mServiceHandler = new ServiceHandler(mServiceLooper);
    
	    
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// With redelivery on, the system restarts a killed service and redelivers its intent;
		// otherwise the service is not recreated unless new starts are pending.
		return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Quitting the looper makes super.run() return; the interrupt also ends the thread if it
		// is still in its initial sleep.
		mServiceLooper.quit();
		
		if (thread != null) {
			Thread t = thread;
			thread = null;
			t.interrupt();
		}
	}
	
	public void quitLooper(){
		try{
			mServiceLooper.quit();
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is reached only through start
		// requests.
		return null;
	}

	protected abstract void onHandleIntent(Intent intent);
}
