/*
 * Runs a small TCP command server for screen casting. start spawns one accept thread; each
 * accepted socket gets its own thread that reads one line, posts a message to the handler and
 * replies. runFlg both prevents a second server and stops the loop. onDestroy clears the flag and
 * closes the listening socket to end the blocked accept. setHandler must be called before clients
 * connect, since each command posts to it.
 */
package shine.shineplayer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

import shine.shineplayer.log.GLog;

/**
 * 投屏服务：在TCP端口9070接收投屏请求，每个连接一行文字：
 * "play 地址1|地址2..." 通知主界面投屏播放（消息42），"stop" 停止投屏（消息43），并回复"ok"。
 */
public class TCPCastService extends Service {

    private static final int PORT = 9070;

    /**
     * static and volatile so the accept thread sees a stop set from another thread, and so a
     * second start skips while one server is running.
     */
    public static volatile boolean runFlg = false;

    private Handler handler;
    private ServerSocket serverSocket;

    public class TCPCastBinder extends Binder {

        public TCPCastService getTcpCastService() {
            return TCPCastService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new TCPCastBinder();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 开始监听，已在运行时不再重复
     */
    public synchronized void start() {
        // synchronized plus this check means two quick calls create only one server thread.
        if (runFlg) {
            return;
        }
        runFlg = true;
        new Thread(() -> {
            // try-with-resources closes the listening socket however the loop ends; the field copy
            // lets onDestroy close it from outside.
            try (ServerSocket server = new ServerSocket(PORT)) {
                serverSocket = server;
                while (runFlg) {
                    // Blocks until a client connects; closing the socket from onDestroy makes this
                    // throw, which ends the loop.
                    Socket accepted = server.accept();
                    // Each client is served on its own thread, so a slow client does not hold up
                    // accept.
                    new Thread(() -> {
                        try (Socket client = accepted) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), Charset.forName("utf-8")));
                            // Only the first line is read; anything after it is ignored.
                            String line = reader.readLine();
                            GLog.info("cast:" + line);
                            if (line == null) {
                                return;
                            }
                            line = line.trim();
                            // After trim, "play a|b" passes and posts "a|b" as the message object;
                            // "play" alone fails startsWith since trim removed the space.
                            if (line.startsWith("play ") && line.length() > 5) {
                                handler.obtainMessage(HomeActivity.MSG_PLAY_CAST, line.substring(5).trim()).sendToTarget();
                            } else if (line.equals("stop")) {
                                handler.sendEmptyMessage(HomeActivity.MSG_STOP_CAST);
                            } else {
                                // Unknown commands close the socket with no reply.
                                return;
                            }
                            // Auto-flush on println pushes "ok" out before the socket closes.
                            new PrintWriter(client.getOutputStream(), true).println("ok");
                        } catch (IOException e) {
                            GLog.info("cast client error:" + e);
                        }
                    }).start();
                }
            } catch (IOException e) {
                GLog.info("cast server stopped:" + e);
            } finally {
                // Reset however the loop ends, including bind failure on the port, so start can be
                // called again.
                runFlg = false;
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runFlg = false;
        try {
            if (serverSocket != null) {
                // Clearing runFlg alone would not wake the blocked accept; closing the socket
                // does.
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
