/*
 * Downloads a remote directory listing from the update server into /sdcard/ on a background thread
 * and reports start, success or failure to the UI through the supplied Handler.
 */
package shine.shineplayer.update;

import android.content.Context;
import android.os.Handler;

import cn.alrilin.curl.FtpDownLoadByJava;

import java.io.File;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;

public class SmartClassUpdateThread extends Thread {

	private final String SmartClassPath = "/sdcard/";
	private final String UpdatePath = "UpgradeAndroidApp/smartclass";

	private FtpDownLoadByJava ftpDownLoadByJava;

	private Handler handler;

	/**
	 * The context must be a HomeActivity because it is cast for the downloader; any other Context
	 * type throws ClassCastException here.
	 */
	public SmartClassUpdateThread(Context context, Handler handler) {
		this.handler = handler;
		ftpDownLoadByJava = new FtpDownLoadByJava((HomeActivity) context);
	}

	public void run() {

		InfoUtil.setSystemInfos();

		File file = new File(SmartClassPath);
		if (!file.exists()) {
			file.mkdirs();
			file.canWrite();
			file.canRead();
		}

		handler.obtainMessage(HomeActivity.MSG_PRO_INFO, "开始更新班牌程序").sendToTarget();

		if (downloadListFile(UpdatePath, SmartClassPath, 0)) {
			handler.obtainMessage(HomeActivity.MSG_UPDATE_SMART_CLASS_SUCCESS).sendToTarget();

		} else {
			handler.obtainMessage(HomeActivity.MSG_UPDATE_SMART_CLASS_FAILED).sendToTarget();
		}
	}

	/**
	 * Tries modes 0, 1 and 2 in turn. Each exception logs the mode and recurses with the next one,
	 * so there are at most three attempts, and false is returned only after mode 2 also throws.
	 */
	private boolean downloadListFile(String UpdatePath2,
			String localMainDir2, int i) {
		try {
			ftpDownLoadByJava.downloadListFile(UpdatePath2, localMainDir2, i);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			GLog.info("mode:" + i);
			if (i < 2) {
				i++;
				return downloadListFile(UpdatePath2, localMainDir2, i);
			} else {
				return false;
			}
		}
	}

}
