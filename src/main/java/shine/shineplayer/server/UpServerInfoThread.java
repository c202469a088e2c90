/*
 * A thread that opens a TCP connection to InfoUtil's server address and port, sends its message as
 * one line, then closes the connection. Failures are only printed and logged.
 */
package shine.shineplayer.server;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import shine.shineplayer.InfoUtil;

public class UpServerInfoThread extends Thread{
	private String message;
	
	public UpServerInfoThread(String message){
		this.message=message;
	}
	
	@Override
	public void run() {
		socketMethod();
	}
	
	private void socketMethod(){
		Socket socket = null;
		PrintWriter out = null;
		try {
			socket = new Socket(InfoUtil.getServerSrc(), InfoUtil.serverPort);
			out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(socket.getOutputStream())), true);	
			out.println(message);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("info","与服务器Socket连接异常");
		} finally {
			
			try {
				// If the connection failed, out or socket is still null, and the catch absorbs the
				// resulting exception.
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
