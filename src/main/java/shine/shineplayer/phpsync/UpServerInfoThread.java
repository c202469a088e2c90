/*
 * Sends one message string to the configured server as a single line over a new TCP connection
 * opened for each run, then closes it. SystemInformationUtil submits it to a thread pool as a
 * Runnable.
 */
package shine.shineplayer.phpsync;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;

/**
 * 上传服务器的信息线程
 */
public class UpServerInfoThread extends Thread {

	/**
	 * Text sent as one line; callers pass the "code||mac||xml" strings.
	 */
	private String message = "";
	public UpServerInfoThread(String message){
		this.message = message;
	}
	
	public void run(){
		GLog.info("开始发送.");
		
		// This applies to whichever thread calls run(). When it is submitted to a pool, it lowers
		// that worker's priority until run() returns, then the earlier priority is restored.
		int oldPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		try {
			socketMethod();
		} finally {
			android.os.Process.setThreadPriority(oldPriority);
		}
		
		GLog.info("结束上传.");
	}
	
	private void socketMethod(){
				Socket s_sent = null;
				PrintWriter out = null;
				try {
							// The host from InfoUtil is resolved on every run, so a changed server
							// setting takes effect on the next upload.
							InetAddress ipAddress = InetAddress.getByName(InfoUtil.getServerSrc());
							s_sent = new Socket(ipAddress, InfoUtil.serverPort);
							GLog.info("上传地址:"+ipAddress.getHostAddress()+"=="+InfoUtil.serverPort);
							
			              // Autoflush is on, so println writes the message plus the platform line
			              // separator and flushes it before the socket closes.
			              out = new PrintWriter(new BufferedWriter(new OutputStreamWriter( s_sent .getOutputStream())), true );  
			              //向服务器端发送一条消息  
			              out.println(message);
			              
				} catch (Exception e) {
					// Any failure, including DNS or connect errors, is only logged; no retry is
					// made.
					e.printStackTrace();
					Log.i("info", "与服务器Socket连接异常");
				}finally{
					// Each close has its own catch, so a failure closing the writer still lets the
					// socket close.
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						s_sent.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	}
	
}
