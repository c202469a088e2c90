/*
 * Listens on UDP port 9069 on a background thread. When the same datagram text arrives twice
 * within about ten seconds, it asks the bound HomeActivity to kill that RTSP stream. Clients bind
 * to get the service instance and must call setHomeActivity; otherwise kill requests are only
 * logged. The loop runs until onDestroy clears isRunning and closes the socket.
 */
package shine.shineplayer.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import io.reactivex.Flowable;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.HomeActivity;

/**
 * 描述：接收udp的广播，包含关闭操作
 */

public class UdpServerService extends Service {
    public static final String BROADCAST_ACTION = "action_refresh";
    private static final String TAG = "UdpServerService";


    private static final int PORT=9069;

    public boolean isRunning = true;

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    private HomeActivity homeActivity;
    private DatagramSocket socket;

    /**
     * Holds the last datagram text seen; it is cleared ten seconds after arrival or right after a
     * kill. It is volatile because the delay timer's thread also writes it.
     */
    public static volatile String isHandleUdpMsg="";//判断是否已经接收了广播


    @Override
    public IBinder onBind(Intent intent) {
        return new UdpServiceBinder();
    }
    public class UdpServiceBinder extends Binder {

        public UdpServerService getService() {
            return UdpServerService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets Android recreate the service after its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new Thread(){
            @Override
            public void run() {
                super.run();
                byte[] buf=null;
                try {
                    socket = new DatagramSocket(PORT);
                    // Datagrams longer than 1024 bytes are cut short, and the same buffer and
                    // packet are reused for every receive.
                    buf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    while (isRunning) {
                        // 接受一个数据包
                        socket.receive(packet);
                        String data = new String(buf, 0, packet.getLength(), Charset.forName("utf-8"));
                        Log.d(TAG, "receiver :" + data);

                        // Example: "abc" arrives, is stored, and a ten-second reset is scheduled.
                        // If "abc" arrives again before the reset fires, the kill runs and the
                        // stored text is cleared.
                        if (isHandleUdpMsg.equals(data)){
                            isHandleUdpMsg = data;
                            killRTSPService( data );
                            isHandleUdpMsg = "";
                            continue;
                        }
                        isHandleUdpMsg = data;
                        Flowable.just("")
                                .delay(10, TimeUnit.SECONDS)
                                .subscribe(s -> isHandleUdpMsg=s);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (socket != null) {
            // Closing the socket makes the blocked receive throw, which ends the listening thread.
            socket.close();
        }
    }

    private void killRTSPService(String data ){
        Log.d(TAG, "kill: " + data );
        HomeActivity activity = homeActivity;
        if (activity != null) {
            activity.killRTSP(data);
        }
    }
}
