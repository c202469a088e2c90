/*
 * Does one blocking GET on its own thread and passes the trimmed body to the handler.
 */
package shine.shineplayer.view.video;

import android.os.Handler;

import shine.shineplayer.log.GLog;
import shine.shineplayer.usb.HttpService;

/**
 * 从服务器（manage/servers/playerURL.php）取直播流地址，取到后以what=2发给播放线程
 */
public class HttpGetLiveThread extends Thread {

	private String url;
	private Handler handler;

	public HttpGetLiveThread(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			HttpService httpService = new HttpService();
			String liveUrl = httpService.toString(httpService.getEntity(url, null, HttpService.MEHOT_GET));
			GLog.info("live url:" + liveUrl);
			// Null or blank bodies send nothing, and exceptions are only printed, so on failure
			// the handler gets no message.
			if (liveUrl != null && !liveUrl.trim().equals("")) {
				handler.obtainMessage(2, liveUrl.trim()).sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
