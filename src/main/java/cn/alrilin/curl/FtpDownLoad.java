/*
 * Downloads a batch of DownloadInfo entries from the configured FTP server into local ".temp"
 * files, using either the native JniCurl session or an Apache Commons Net FTPClient, as useCurl
 * selects. ftpDownload picks the path; each path first gets every remote size, records them
 * through XmlFileUtils, then walks the files, resumes each from its local length, checks the MD5,
 * renames the ".temp" file to its final name and may write a resized image copy. A static Timer
 * polls the path and remoteLen fields that each per-file download sets and broadcasts progress
 * every 500 ms. Failures are reported through upToPhpException and by queueing a dlOrder in
 * BroadUtil, skipped when an order with the same id is already queued. stopFtp clears ftpFlag,
 * which the loops check before each file.
 */
package cn.alrilin.curl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.BroadUtil.dlOrder;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ftpdownload.DownloadInfo;
import shine.shineplayer.ftpdownload.FtpErrorSrc;
import shine.shineplayer.log.GLog;
import shine.shineplayer.meeting.MD5;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.xml.XmlFileUtils;

/**
 * One shared instance holds the state of the running batch; the download methods and the timer
 * thread read and write its fields.
 */
public class FtpDownLoad {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static FtpDownLoad ftpInstance;
	/**
	 * The live native session; download replaces it during its retries so that stopFtp and
	 * finishOnce reach the session in use.
	 */
	private JniCurl curl;
	/**
	 * When true, an unclassified curl failure in downloadFile reports the error and asks BroadUtil
	 * to restart the download.
	 */
	public boolean netConnFlag = true;
	public boolean useCurl = true;
	/**
	 * downIndex is the 1-based position of the current file and totalIndex the batch size; both go
	 * out with each progress broadcast.
	 */
	public int downIndex = 0;
	public int totalIndex = 0;
	/**
	 * Cleared by stopFtp and set again at the start of each batch; while false the loops return 0
	 * and the per-file downloads return -1.
	 */
	private boolean ftpFlag = true;
	/**
	 * Passed to UsbPathGetter.getDownLoadPath; set to false once that call yields no path.
	 */
	public boolean ftpNeedNotifyFlag;
	public FTPClient ftpClient;
	public String TAG = "info";

	/**
	 * Keyed by error code; holds the last FtpErrorSrc stored for that code so that
	 * upToPhpException notifies each code once until initFtpErrMap clears it.
	 */
	private HashMap<Integer, FtpErrorSrc> ftpErrMap = new HashMap<Integer, FtpErrorSrc>();

	/**
	 * Remote paths are turned into GBK bytes and read back as ISO-8859-1, one char per byte,
	 * before FTPClient gets them.
	 */
	private static String SERVER_CHARSET = "ISO-8859-1";
	private static String LOCAL_CHARSET = "GBK";

	private XmlFileUtils xmlFileUtils;
	/**
	 * False while a batch runs and true once it ends.
	 */
	private boolean breakFlag;
	public static int ftp_vodXml = 1;
	public static int ftp_vodTask = 2;
	public static int ftp_mediaTask = 3;

	/**
	 * Static, so one timer serves every batch; setTimer creates it only when null, so its task
	 * keeps the type and name of the batch that created it until cancelTimer.
	 */
	private static Timer timer = null;
	private TimerTask timerTask = null;

	/**
	 * Delay before the first progress poll and period between polls, in milliseconds.
	 */
	private long interval = 500;
	/**
	 * Written by the per-file download before each transfer and read by the timer thread; path
	 * stays null until the first file starts, which makes the poll a no-op.
	 */
	private String path = null;
	private long remoteLen = 0;

	/**
	 * Set by finishedPath to the final path of the last "vodelement-" download.
	 */
	public static String vodMissonPath;

	private FtpDownLoad() {
		ftpFlag = true;
		xmlFileUtils = new XmlFileUtils();
		breakFlag = true;
	}

	/**
	 * Creates the instance on first use without locking, so the first call should come from a
	 * single thread.
	 */
	public static FtpDownLoad getInstance() {
		if (ftpInstance == null) {
			ftpInstance = new FtpDownLoad();
		}
		return ftpInstance;
	}

	/**
	 * Returns ftpInstance rather than this, which is the same object once getInstance has run, so
	 * calls can be chained.
	 */
	public FtpDownLoad setCurl(boolean useCurl) {
		this.useCurl = useCurl;
		return ftpInstance;
	}

	public void initFtpErrMap() {
		ftpErrMap.clear();
	}

	/**
	 * Builds a Chinese message from downState: 67 for bad account or password, 6 and 9 for a bad
	 * file format, 7 for an unreachable server, 78 for a missing file, and a generic message
	 * otherwise.
	 */
	public void upToPhpException(FtpErrorSrc f) {
		switch (f.downState) {
		case 67:
			f.errorStr = "Ftp账号或密码不正确，错误码" + f.downState;
			break;
		case 6:
		case 9:
			f.errorStr = "下载文件" + f.src + "格式不正确，错误码" + f.downState;
			break;
		case 7:
			f.errorStr = "FtpServer未启动或终端FTP服务器（地址或端口）设置错误，错误码" + f.downState;
			break;
		case 78:
			f.errorStr = "下载文件" + f.src + "在服务器上找不到，错误码" + f.downState;
			break;
		default:
			f.errorStr = "下载文件" + f.src + "出现异常，错误码" + f.downState;
			break;
		}
		// The entry is stored with needNotifyFlag false, so a second error with the same code is
		// neither logged nor stored; for example two files failing with 78 log only the first
		// until initFtpErrMap runs.
		FtpErrorSrc fes = ftpErrMap.get(f.downState);
		if (fes == null || fes.needNotifyFlag) {
			if (f.errorStr != null) {
				Log.i("info", "返回给php下载异常：" + f.errorStr);
			}
			f.needNotifyFlag = false;
			ftpErrMap.put(f.downState, f);
		}
	}

	/**
	 * Stops only the path in use: the curl session, or the FTPClient by logout and disconnect;
	 * ftpFlag is cleared first so the loops stop at their next check.
	 */
	public void stopFtp() {
		ftpFlag = false;
		if (useCurl) {
			if (curl != null) {
				Log.i("info", "stopFtp");
				curl.stop();
			}
		} else {
			if (ftpClient != null) {
				try {
					ftpClient.logout();
					ftpClient.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The speed is static on JniCurl, so it applies to every session, including the ones download
	 * creates during retries.
	 */
	public void setDownloadSpeed(int speed) {
		JniCurl.speed = speed;
	}

	/**
	 * Returns 1 when the list is empty or every file succeeds; other values are failure codes from
	 * the chosen path.
	 */
	public int ftpDownload(ArrayList<DownloadInfo> downloadIfnoList, int type,
			String name, String pri) {
		if (useCurl) {
			return curlDownLoad(downloadIfnoList, type, name, pri);
		} else {
			return javaDownLoad(downloadIfnoList, type, name, pri, 0);
		}
	}

	/**
	 * Retries the whole batch up to three times; flag counts attempts and also picks the
	 * connection mode in ftpFileDownLoad (0 passive, 1 active, 2 active with EPSV).
	 */
	private int javaDownLoad(ArrayList<DownloadInfo> downloadIfnoList,
			int type, String name, String pri, int flag) {
		try {
			return ftpFileDownLoad(downloadIfnoList, type, name, pri, flag);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ftpClient.disconnect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// After the third failure, when flag reaches 3, the timer is stopped, the order is
			// requeued with pri "0" and 0 is returned, so recursion is at most three deep.
			flag++;
			if (flag == 3) {
				cancelTimer();
				dlOrder dlo = new dlOrder();
				dlo.id = pri;
				dlo.pri = "0";
				dlo.temp = SocketServerService.taskTimestamp;
				// 加入控制
				BroadUtil.addOrderList(dlo);
				return 0;
			} else {
				return javaDownLoad(downloadIfnoList, type, name, pri, flag);
			}
		}
	}

	/**
	 * The curl path: starts the progress timer, opens a session, reads the sizes, downloads each
	 * file and closes the session; an empty or null list returns 1 at once.
	 */
	private int curlDownLoad(ArrayList<DownloadInfo> downloadIfnoList,
			int type, String name, String pri) {
		if (downloadIfnoList == null || downloadIfnoList.size() == 0) {
			return 1;
		}
		setTimer(type, name);
		ftpFlag = true;
		breakFlag = false;
		curl = new JniCurl();
		// Reset for each batch because download sets this static flag to true in its retries.
		JniCurl.useEPSV = false;
		// A return of 0 from initOnce ends the batch with 0 and stops the timer started just
		// above.
		if (curl.initOnce() == 0) {
			cancelTimer();
			return 0;
		}
		// 获取远程文件的大小
		HashMap<DownloadInfo, Long> downloadInfoFileSizeList = getRemoteFileInfo(
				downloadIfnoList, curl);
		// 写入临时文件，记录所有资源大小
		xmlFileUtils.writeOrUpdateJsFile(downloadInfoFileSizeList);

		// Holds downloadFile's result: 1 when all files succeed, otherwise 0 or a failure code.
		int flag = 0;
		// 下载文件
		flag = downloadFile(downloadInfoFileSizeList, type, pri);
		// Cleanup runs after the loop whatever its result; clearing the list empties the caller's
		// list too.
		cancelTimer();
		curl.finishOnce();
		downloadIfnoList.clear();
		breakFlag = true;
		return flag;
	}

	/**
	 * The FTPClient path; a failed login throws a plain Exception, which the IOException catch
	 * below does not take, so it reaches javaDownLoad and counts as one retry.
	 */
	private int ftpFileDownLoad(ArrayList<DownloadInfo> downloadIfnoList,
			int type, String name, String pri, int flag) throws Exception {
		GLog.info("name:" + name + "==" + flag);
		if (downloadIfnoList == null || downloadIfnoList.size() == 0) {
			return 1;
		}
		setTimer(type, name);
		ftpFlag = true;
		breakFlag = false;
		ftpClient = new FTPClient();

		try {
			ftpClient.connect(InfoUtil.ftpSrc, InfoUtil.ftpPort);
			ftpClient.setConnectTimeout(20 * 1000);
			ftpClient.setControlKeepAliveTimeout(10);
			ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
			ftpClient.setAutodetectUTF8(true);
			ftpClient.setControlEncoding("UTF-8");
			// flag 0 uses passive mode, 1 active mode and 2 active mode with EPSV over IPv4.
			switch (flag) {
			case 0:
				ftpClient.enterLocalPassiveMode();
				break;
			case 1:
				ftpClient.enterLocalActiveMode();
				break;
			case 2:
				ftpClient.enterLocalActiveMode();
				ftpClient.setUseEPSVwithIPv4(true);
				break;
			}

			boolean fg = ftpClient
					.login(InfoUtil.ftpUserName, InfoUtil.ftpPassWord);
			GLog.info("login:" + fg);
			if (!fg) {
				GLog.info("ftp连接失败:" + InfoUtil.ftpSrc + "=="
						+ InfoUtil.ftpPort + "==" + InfoUtil.ftpUserName + "=="
						+ InfoUtil.ftpUserName);
				throw new Exception("ftp连接失败:" + flag);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A 5 MiB buffer and binary type are set before any listing or transfer.
		ftpClient.setBufferSize(1024 * 1024 * 5);
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

		// 获取远程文件的大小
		HashMap<DownloadInfo, Long> downloadInfoFileSizeList = getFTPRemoteFileInfo(
				downloadIfnoList, ftpClient);
		// 写入临时文件，记录所有资源大小
		xmlFileUtils.writeOrUpdateJsFile(downloadInfoFileSizeList);

		int index = 0;
		// 下载文件
		index = downloadFileByFTP(downloadInfoFileSizeList, type, pri);
		cancelTimer();
		downloadIfnoList.clear();
		breakFlag = true;
		// Logs out, disconnects and drops the client so that a later stopFtp finds no client to
		// close.
		if (ftpClient != null) {
			try {
				ftpClient.logout();
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ftpClient = null;
		}
		return index;
	}

	/**
	 * Lists each remote path and takes the size of the first entry; a missing file or a listing
	 * IOException throws, which ends the batch and sends it to the javaDownLoad retry.
	 */
	private HashMap<DownloadInfo, Long> getFTPRemoteFileInfo(
			ArrayList<DownloadInfo> downloadIfnoList, FTPClient ftpClient)
			throws Exception {
		HashMap<DownloadInfo, Long> downloadInfoFileSizeList = new HashMap<DownloadInfo, Long>();
		for (DownloadInfo downloadInfo : downloadIfnoList) {
			// 获取远程资源大小
			long remoteFileSize = 0;
			try {
				FTPFile[] ftpFiles = ftpClient.listFiles(new String(
						downloadInfo.src.getBytes(LOCAL_CHARSET),
						SERVER_CHARSET));

				if (ftpFiles.length != 0) {
					remoteFileSize = ftpFiles[0].getSize();
				} else {
					GLog.info("未找到文件:" + downloadInfo.src);
					throw new Exception("no file:" + downloadInfo.src);
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new Exception("cannot get list:" + downloadInfo.src);
			}

			downloadInfoFileSizeList.put(downloadInfo, remoteFileSize);
		}
		return downloadInfoFileSizeList;
	}

	/**
	 * The task reads path and remoteLen at each run rather than capturing them, so it always
	 * reports the file currently downloading.
	 */
	private void setTimer(final int type, final String name) {
		if (timer == null) {
			timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					updateFtpPersent(path, remoteLen, type, name);
				}
			};
			// First poll after 500 ms, then every 500 ms, on the timer's own thread.
			timer.schedule(timerTask, interval, interval);
		}
	}

	/**
	 * 更新下载到加载出的页面进度条
	 */
	private void updateFtpPersent(String localSrc, long remoteLen, int type,
			String name) {
		// Nothing to report before the first file has set path.
		if (localSrc == null) {
			return;
		}
		long localFileSize = getLocalFileSize(localSrc);
		// Percent of the remote size present locally; for example 2,500,000 of 10,000,000 bytes
		// gives 25.
		float f = ((float) localFileSize * 100) / remoteLen;
		int persent = Math.round(f);
		// The broadcast name is the last path segment, so "/m/a/x.mp4.temp" gives "x.mp4.temp".
		String[] splitSrc = localSrc.split("/");
		String str = splitSrc[splitSrc.length - 1];
		BroadUtil.getInstance().ftpPersent(totalIndex, downIndex, str, type,
				name);
	}

	/**
	 * Static so callers outside a batch can stop polling; nulling the field lets the next setTimer
	 * build a fresh timer with the new type and name.
	 */
	public static void cancelTimer() {
		try {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
			Log.w("vodService", "cancelTime() time is null");
		}
	}

	/**
	 * Walks the map in HashMap order, not the list order; returns 1 when every file is present or
	 * downloaded and 0 on stop, missing size, no storage path or any failed file.
	 */
	private int downloadFileByFTP(
			HashMap<DownloadInfo, Long> downloadInfoFileSizeList, int type,
			String pri) {
		downIndex = 0;
		totalIndex = downloadInfoFileSizeList.size();
		for (DownloadInfo downloadInfo : downloadInfoFileSizeList.keySet()) {
			downIndex++;
			if (!ftpFlag) {
				GLog.info("中断下载循环，返回码0");
				return 0;
			}
			if (downloadInfoFileSizeList.get(downloadInfo) == null) {
				GLog.info("中断下载循环，返回码0");
				return 0;
			}
			long remoteLen = downloadInfoFileSizeList.get(downloadInfo);
			String localPath = UsbPathGetter.getDownLoadPath(downloadInfo.src,
					remoteLen, ftpNeedNotifyFlag, type, pri);
			if (localPath == null) {
				GLog.info("存储不够，中断下载循环，返回码0");
				return 0;
			}
			// The local path must contain ".temp"; cutting it gives the final name, e.g.
			// "/m/a.mp4.temp" becomes "/m/a.mp4", and a final file already at the remote size is
			// skipped.
			String temp = localPath.substring(0,
					localPath.lastIndexOf(".temp"));
			File realLocalPath = new File(temp);
			GLog.info("path:" + temp);
			long len = remoteLen;
			if (!realLocalPath.exists() || (realLocalPath.length() != len)) {
				// 下载文件
				int ret = downloadByFTP(ftpClient, downloadInfo, remoteLen,
						type, pri);
				if (ret == 1) {
					continue;
				} else {

					GLog.info(downloadInfo.src + "下载失败，返回码：" + ret);
					FtpErrorSrc f = new FtpErrorSrc(downloadInfo.src, ret);

					upToPhpException(f);
					// The order is queued only when no queued order has the same id, so a task is
					// requeued once.
					dlOrder dlo = new dlOrder();
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					// 加入控制
					for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
						if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
							return 0;
						}
					}
					BroadUtil.addOrderList(dlo);
					return 0;
				}

			} else {
				continue;
			}
		}
		return 1;
	}

	/**
	 * Returns 1 on success, -1 when stopped, when the remote stream is missing, on IOException or
	 * on MD5 mismatch, and -2 when no local path is available.
	 */
	private int downloadByFTP(FTPClient ftpClient, DownloadInfo downloadInfo,
			long remoteFileSize, int type, String pri) {
		if (!ftpFlag) {
			return -1;
		}
		// 调用下载
		String localPath = UsbPathGetter.getDownLoadPath(downloadInfo.src,
				remoteFileSize, ftpNeedNotifyFlag, type, pri);
		GLog.info("下载，local:" + localPath);
		if (localPath == null || "".equals(localPath)) {
			ftpNeedNotifyFlag = false;
			return -2;
		}
		// 检查目录，是否存在target目录
		String targetPath = localPath.substring(0, localPath.lastIndexOf("/") + 1);
		File target = new File(targetPath);
		if (!target.exists() || !target.isDirectory()) {
			target.mkdirs();
			InfoUtil.chmodFileDir(target);
		}
		File local = new File(localPath);
		GLog.info("file.exists:" + local.exists() + "===0==="
				+ local.length() + "local.name:" + local.getPath());
		long localFileSize = 0;
		// An existing ".temp" file is resumed: the restart offset is its length and the output
		// below appends, so a 4,000-byte partial file restarts at byte 4000.
		if (local.exists()) {
			localFileSize = getLocalFileSize(localPath);
			ftpClient.setRestartOffset(localFileSize);
		} else {
			try {
				local.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			InfoUtil.chmodFileDir(local);
		}
		GLog.info("file.exists:" + local.exists() + "===" + localFileSize
				+ "===" + local.length());
		// Published for the progress timer before the transfer starts.
		path = localPath;
		remoteLen = remoteFileSize;
		OutputStream output = null;
		InputStream input = null;
		long percent = 0;
		try {
			output = new FileOutputStream(local, true);
			input = ftpClient.retrieveFileStream(new String(downloadInfo.src
					.getBytes(LOCAL_CHARSET), SERVER_CHARSET));
			int totalPart = 100;
			int len = 0;
			long total = 0;
			long pre_total = 0;
			// 每 1% 对应的字节数，小于 100 字节的文件不记录进度
			long partSize = remoteFileSize / totalPart;
			if (input != null) {
				byte[] b = new byte[1024];
				while ((len = input.read(b)) != -1) {
					output.write(b, 0, len);
					total += len;
					// Logs every 5 percent; for a 1,000,000-byte file partSize is 10,000, so the
					// log fires at 50,000, 100,000 bytes and so on.
					if (partSize > 0) {
						pre_total = total / partSize;
						if (pre_total != percent) {
							percent = pre_total;
							if (percent % 5 == 0) {
								GLog.info("downLoad:" + downloadInfo.src
										+ "==" + percent);
							}

						}
					}
				}
				input.close();
			} else {
				GLog.info("file is not find :" + downloadInfo.src);
				output.close();
				return -1;
			}
			output.flush();
			output.close();
			// After retrieveFileStream the transfer reply must be read with completePendingCommand
			// before the next command on this connection.
			ftpClient.completePendingCommand();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(input);
			closeQuietly(output);
			dlOrder dlo = new dlOrder();
			dlo.id = pri;
			dlo.pri = "0";
			dlo.temp = SocketServerService.taskTimestamp;
			for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
				if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
					return -1;
				}
			}
			BroadUtil.addOrderList(dlo);
			return -1;
		}
		GLog.info("下载成功,path: " + localPath);
		
		return doSuccess(localPath, downloadInfo, local, pri);

	}

	/**
	 * Closes c if present and only prints a close failure, so error paths can call it on
	 * half-opened streams.
	 */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 when every file succeeds, stops early with the code for 23, -1 and -2, with 78 for
	 * codes 6, 9 and 78, and with 0 for unclassified codes; codes 7, 67 and 28 let the loop go on
	 * but leave result 0.
	 */
	private int downloadFile(
			HashMap<DownloadInfo, Long> downloadInfoFileSizeList, int type,
			String pri) {
		// Switches the session back to full transfers after the header-only size requests.
		curl.setOnlyHeader(0);
		downIndex = 0;
		totalIndex = downloadInfoFileSizeList.size();
		int result = 1;
		for (DownloadInfo downloadInfo : downloadInfoFileSizeList.keySet()) {
			downIndex++;
			if (!ftpFlag) {
				Log.i("info", "中断下载循环，返回码0");
				return 0;
			}
			if (downloadInfoFileSizeList.get(downloadInfo) == null) {
				Log.i("info", "中断下载循环，返回码0");
				return 0;
			}
			long remoteLen = downloadInfoFileSizeList.get(downloadInfo);
			int ret = download(curl, downloadInfo, remoteLen, type, pri);
			if (ret == 1) {
				continue;
			} else {
				Log.i("info", downloadInfo.src + "下载失败，返回码：" + ret);
				if (ret == 23 || ret == -1 || ret == -2) {
					return ret;
				}
				// Server or login errors are reported and the loop moves on to the remaining
				// files.
				if (ret == 7 || ret == 67) {
					// 上报后继续下载其余文件
					FtpErrorSrc f = new FtpErrorSrc(downloadInfo.src, ret);
					upToPhpException(f);
				} else if (ret == 6 || ret == 9 || ret == 78) {
					FtpErrorSrc f = new FtpErrorSrc(downloadInfo.src, ret);
					upToPhpException(f);
					return 78;
				} else if (ret == 28) {
					// 获取数据阶段报错 下载中断 重新下载
					dlOrder dlo = new dlOrder();
					// A 28 requeues the task and the loop goes on to the next file.
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					// 加入控制
					BroadUtil.addOrderList(dlo);
				} else {
					Log.i("info", "获取数据失败 下载中断 ");
					if (netConnFlag) {
						FtpErrorSrc f = new FtpErrorSrc(downloadInfo.src, ret);
						upToPhpException(f);
						Log.i("info", "断网了 重新下载 ");
						BroadUtil.getInstance().ftpDownRestart();
					}
					return 0;
				}
				// Any failure that lets the loop continue makes the batch result 0.
				result = 0;
			}
		}
		return result;
	}

	/**
	 * The name a finished ".temp" download gets. Example: "/d/vodelement-42.xml.temp" becomes
	 * "/d/vodelement.xml", because the part after the last '-' is cut, and is recorded as the vod
	 * path; "weather-" files end in ".txt" the same way.
	 */
	private String finishedPath(String localPath) {
		String temp = localPath.substring(0, localPath.lastIndexOf(".temp"));
		if (temp.contains("vodelement-")) {
			temp = temp.substring(0, temp.lastIndexOf("-")) + ".xml";
			vodMissonPath = temp;
		} else if (temp.contains("weather-")) {
			temp = temp.substring(0, temp.lastIndexOf("-")) + ".txt";
		}
		return temp;
	}

	/**
	 * Shared success step of the FTPClient path: verifies the MD5, renames the ".temp" file and
	 * makes the resized image; returns 1, or -1 after deleting the file and requeueing on a
	 * mismatch.
	 */
	private int doSuccess(String localPath, DownloadInfo downloadInfo,
			File local, String pri) {
		// The vod path is recorded before the MD5 check, so it is set even when the check fails.
		String temp = finishedPath(localPath);

		// 检查MD5
		GLog.info("downloadInfo.md5:" + downloadInfo.md5 + "---MD5.getFileMD5(f):"
				+ MD5.getMd5ByFile(local));
		// The MD5 check is skipped when the expected value is null, "-1" or "null".
		if (downloadInfo.md5 != null && !downloadInfo.md5.equals("-1")&& !downloadInfo.md5.equals("null")) {
			if (!MD5.getMd5ByFile(local).equals(downloadInfo.md5)) {
				local.delete();
				dlOrder dlo = new dlOrder();
				dlo.id = pri;
				dlo.pri = "0";
				dlo.temp = SocketServerService.taskTimestamp;
				for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
					if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
						return -1;
					}
				}
				BroadUtil.addOrderList(dlo);
				return -1;
			}
		}

		// The file gets its final name only after the MD5 check passes.
		local.renameTo(new File(temp));
		GLog.info("downloadInfo.newSrc:" + downloadInfo.newSrc);

		// 图片处理修改宽高
		if (!downloadInfo.needDownload) {
			// newSrc keeps its own file name but moves into the final file's directory; e.g. final
			// "/m/img/a.jpg" and newSrc "x/a_s.jpg" give "/m/img/a_s.jpg".
			downloadInfo.newSrc = temp.substring(0, temp.lastIndexOf("/") + 1)
					+ downloadInfo.newSrc.substring(downloadInfo.newSrc
							.lastIndexOf("/") + 1);
			changeWidthHeight(downloadInfo, temp);
		}
		return 1;
	}

	/**
	 * Returns 0 for a missing file, which makes a fresh download start at offset 0; an existing
	 * file has its permissions set on each call.
	 */
	private long getLocalFileSize(String localPath) {
		File local = new File(localPath);
		long localLen = 0;
		if (local.exists()) {
			InfoUtil.chmodFileDir(local);
			localLen = local.length();
		}
		return localLen;
	}

	/**
	 * Downloads one file with curl and returns 1 on success; codes 28, 3 and 56 are retried with a
	 * new EPSV session and then in active mode, and codes 78, 9, 23 and 7 requeue the task and are
	 * returned, or -1 when the order was already queued.
	 */
	private int download(JniCurl curl, DownloadInfo downloadInfo,
			long remoteLen, int type, String pri) {
		if (!ftpFlag) {
			return -1;
		}
		// The remote URL is the configured curl base followed by the file's src.
		String url = InfoUtil.curlSrc + downloadInfo.src;
		curl.setUrl(url);
		// 调用下载
		String localPath = UsbPathGetter.getDownLoadPath(downloadInfo.src,
				remoteLen, ftpNeedNotifyFlag, type, pri);
		Log.i("info", "下载，local:" + localPath);
		if (localPath == null || "".equals(localPath)) {
			ftpNeedNotifyFlag = false;
			return -2;
		}
		// 检查目录，是否存在target目录
		String targetPath = localPath.substring(0, localPath.lastIndexOf("/") + 1);
		File target = new File(targetPath);
		if (!target.exists() || !target.isDirectory()) {
			target.mkdirs();
		}
		if (localPath == null) {
			return -1;
		}
		// The range starts at the local length, so a partial ".temp" file is resumed.
		curl.setLocalPath(localPath);
		long localFileSize = getLocalFileSize(localPath);
		curl.setRange(localFileSize);
		// Published for the progress timer before the blocking start call.
		path = localPath;
		this.remoteLen = remoteLen;
		int index = curl.start();
		if (index == 0) {
			Log.i(TAG, "下载成功, path: " + localPath);
			// 修改文件名，检测md5
			String temp = finishedPath(localPath);
			File f = new File(localPath);
			GLog.info("downloadInfo.md5:" + downloadInfo.md5
					+ "---MD5.getFileMD5(f):" + MD5.getMd5ByFile(f));
			if (downloadInfo.md5 != null && !downloadInfo.md5.equals("-1") && !downloadInfo.md5.equals("null")) {
				if (!MD5.getMd5ByFile(f).equals(downloadInfo.md5)) {
					f.delete();
					dlOrder dlo = new dlOrder();
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
						if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
							return -1;
						}
					}
					BroadUtil.addOrderList(dlo);
					return -1;
				}
			}

			f.renameTo(new File(temp));
			GLog.info("downloadInfo.newSrc:" + downloadInfo.newSrc);

			// 图片处理修改宽高
			if (!downloadInfo.needDownload) {
				downloadInfo.newSrc = temp.substring(0,
						temp.lastIndexOf("/") + 1)
						+ downloadInfo.newSrc.substring(downloadInfo.newSrc
								.lastIndexOf("/") + 1);
				changeWidthHeight(downloadInfo, temp);
			}
			return 1;
		} else if (index == 78 || index == 9) {
			// 78: 远程文件不存在，9: 访问被拒绝
			dlOrder dlo = new dlOrder();
			dlo.id = pri;
			dlo.pri = "0";
			dlo.temp = SocketServerService.taskTimestamp;
			for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
				if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
					return -1;
				}
			}
			BroadUtil.addOrderList(dlo);
			return index;
		} else if (index == 23) {
			// 23: 本地写入失败
			dlOrder dlo = new dlOrder();
			dlo.id = pri;
			dlo.pri = "0";
			dlo.temp = SocketServerService.taskTimestamp;
			// 加入控制
			for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
				if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
					return -1;
				}
			}
			BroadUtil.addOrderList(dlo);
			return index;
		} else if (index == 7) {
			// 7: 无法连接服务器
			dlOrder dlo = new dlOrder();
			dlo.id = pri;
			dlo.pri = "0";
			dlo.temp = SocketServerService.taskTimestamp;
			for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
				if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
					return -1;
				}
			}
			BroadUtil.addOrderList(dlo);
			return index;
		} else if (index == 28 || index == 3 || index == 56) {
			// 超时或收数据失败：先改用 EPSV 重试，仍失败再用主动模式
			Log.d("devuser", "使用true模式下载");
			// The failed session is finished before the replacement is created and stored in
			// this.curl, so finishOnce later reaches the new one.
			curl.finish();
			JniCurl epsvCurl = new JniCurl();
			// This static flag stays true for the rest of the batch, until curlDownLoad resets it.
			JniCurl.useEPSV = true;
			epsvCurl.initOnce();
			this.curl = epsvCurl;
			epsvCurl.setUrl(url);
			epsvCurl.setLocalPath(localPath);
			// The range is read again because the failed attempt may have written more bytes.
			epsvCurl.setRange(getLocalFileSize(localPath));
			int index1 = epsvCurl.start();
			if (index1 == 0) {
				Log.i(TAG, "下载成功,path: " + localPath);
				String temp = finishedPath(localPath);
				File f = new File(localPath);
				if (downloadInfo.md5 != null && !downloadInfo.md5.equals("-1") && !downloadInfo.md5.equals("null")) {
					if (!MD5.getMd5ByFile(f).equals(downloadInfo.md5)) {
						f.delete();
						dlOrder dlo = new dlOrder();
						dlo.id = pri;
						dlo.pri = "0";
						dlo.temp = SocketServerService.taskTimestamp;
						for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
							if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
								return -1;
							}
						}
						BroadUtil.addOrderList(dlo);
						return -1;
					}
				}

				f.renameTo(new File(temp));
				GLog.debug("downloadInfo.newSrc:" + downloadInfo.newSrc);

				// 图片处理修改宽高
				if (!downloadInfo.needDownload) {
					downloadInfo.newSrc = temp.substring(0,
							temp.lastIndexOf("/") + 1)
							+ downloadInfo.newSrc
									.substring(downloadInfo.newSrc
											.lastIndexOf("/") + 1);
					changeWidthHeight(downloadInfo, temp);
				}
				return 1;
			} else if (index1 == 78 || index1 == 9) {
				dlOrder dlo = new dlOrder();
				dlo.id = pri;
				dlo.pri = "0";
				dlo.temp = SocketServerService.taskTimestamp;
				for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
					if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
						return -1;
					}
				}
				BroadUtil.addOrderList(dlo);
				return index1;
			} else if (index1 == 23) {
				dlOrder dlo = new dlOrder();
				dlo.id = pri;
				dlo.pri = "0";
				dlo.temp = SocketServerService.taskTimestamp;
				for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
					if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
						return -1;
					}
				}
				BroadUtil.addOrderList(dlo);
				return index1;
			} else if (index1 == 7) {
				dlOrder dlo = new dlOrder();
				dlo.id = pri;
				dlo.pri = "0";
				dlo.temp = SocketServerService.taskTimestamp;
				for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
					if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
						return -1;
					}
				}
				BroadUtil.addOrderList(dlo);
				return index1;
			} else if (index1 != 28 && index1 != 3 && index1 != 56) {
				return -1;
			}
			try {
				Log.d("devuser", "使用主动模式下载");
				epsvCurl.finish();
				this.curl = curl = new JniCurl();
				JniCurl.useEPSV = true;
				curl.initOnce();
				// Selects active mode, as the log line above says.
				curl.setFtpPort("-");
				curl.setUrl(url);
				curl.setLocalPath(localPath);
				long localFileSize1 = getLocalFileSize(localPath);
				curl.setRange(localFileSize1);
				int index2 = curl.start();
				if (index2 == 0) {
					Log.i(TAG, "下载成功,path: " + localPath);
					// 修改文件名，检测md5
					String temp = finishedPath(localPath);
					File f = new File(localPath);
					if (downloadInfo.md5 != null && !downloadInfo.md5.equals("-1") && !downloadInfo.md5.equals("null")) {
						if (!MD5.getMd5ByFile(f).equals(downloadInfo.md5)) {
							f.delete();
							dlOrder dlo = new dlOrder();
							dlo.id = pri;
							dlo.pri = "0";
							dlo.temp = SocketServerService.taskTimestamp;
							for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
								if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
									return -1;
								}
							}
							BroadUtil.addOrderList(dlo);
							return -1;
						}
					}

					f.renameTo(new File(temp));
					GLog.debug("downloadInfo.newSrc:" + downloadInfo.newSrc);

					// 图片处理修改宽高
					if (!downloadInfo.needDownload) {
						downloadInfo.newSrc = temp.substring(0,
								temp.lastIndexOf("/") + 1)
								+ downloadInfo.newSrc
										.substring(downloadInfo.newSrc
												.lastIndexOf("/") + 1);
						changeWidthHeight(downloadInfo, temp);
					}
					return 1;
				} else if (index2 == 78 || index2 == 9) {
					dlOrder dlo = new dlOrder();
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
						if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
							return -1;
						}
					}
					BroadUtil.addOrderList(dlo);
					return index2;
				} else if (index2 == 23) {
					dlOrder dlo = new dlOrder();
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					// 加入控制
					for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
						if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
							return -1;
						}
					}
					BroadUtil.addOrderList(dlo);
					return index2;
				} else if (index2 == 7) {
					dlOrder dlo = new dlOrder();
					dlo.id = pri;
					dlo.pri = "0";
					dlo.temp = SocketServerService.taskTimestamp;
					for (int i = 0; i < BroadUtil.dlOrderList.size(); i++) {
						if (BroadUtil.dlOrderList.get(i).id.equals(dlo.id)) {
							return -1;
						}
					}
					BroadUtil.addOrderList(dlo);
					return index2;
				} else {
					Log.e(TAG, index2 + ",下载失败,path: " + localPath);
					return index2;
				}
			} catch (Exception e) {
				return -1;
			}
		} else {
			Log.e(TAG, index + ",下载失败,path: " + localPath);
			return index;
		}
	}

	/**
	 * Sends header-only requests on the shared session for each file; a failed request is logged
	 * and the file is kept with size 0, so it is still downloaded.
	 */
	private HashMap<DownloadInfo, Long> getRemoteFileInfo(
			ArrayList<DownloadInfo> downloadIfnoList, JniCurl curl) {
		HashMap<DownloadInfo, Long> downloadInfoFileSizeList = new HashMap<DownloadInfo, Long>();
		curl.setOnlyHeader(1);
		// 获取远程资源大小
		for (DownloadInfo downloadInfo : downloadIfnoList) {
			String url = InfoUtil.curlSrc + downloadInfo.src;
			curl.setUrl(url);
			int retCode = curl.start();
			long remoteFileSize = 0;
			if (retCode == 0) {
				remoteFileSize = curl.getRemoteFileSize();
				Log.i("info", "remoteFileSize：" + remoteFileSize);
			} else {
				Log.e(TAG, "curl start fail, code: " + retCode);
			}
			downloadInfoFileSizeList.put(downloadInfo, remoteFileSize);
		}
		return downloadInfoFileSizeList;
	}

	/**
	 * Decodes the downloaded image twice from one descriptor, first for its bounds only, then
	 * sampled down, scales it to the requested width and height and writes it to newSrc; the block
	 * is synchronized on this.
	 */
	private void changeWidthHeight(DownloadInfo downloadInfo, String localSrc) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;// 只读取图片尺寸
		FileInputStream fs = null;
		FileDescriptor fd = null;

		synchronized (this) {
			try {
				fs = new FileInputStream(localSrc);
				fd = fs.getFD();
			} catch (OutOfMemoryError o) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The bounds pass fills outWidth and outHeight without allocating pixels.
			BitmapFactory.decodeFileDescriptor(fd, null, opts);
			// 计算图片缩放比例
			opts.inSampleSize = calculateInSampleSize(opts,
					downloadInfo.width, downloadInfo.height);
			opts.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFileDescriptor(fd, null, opts);

			try {
				fs.close();
			} catch (OutOfMemoryError o) {
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bm == null) {
				return;
			}

			Bitmap bitmap = Bitmap.createScaledBitmap(bm, downloadInfo.width,
					downloadInfo.height, true);
			// createScaledBitmap may return the same bitmap when no scaling is needed, so the
			// source is recycled only when a new one was made.
			if (bm != bitmap) {
				bm.recycle();
				bm = null;
				System.gc();
			}
			FileOutputStream out = null;
			try {
				File mFile = new File(downloadInfo.newSrc);
				mFile.createNewFile();
				out = new FileOutputStream(mFile);
				// JPEG is used for "jpg" or "jpeg" endings in lower or upper case, PNG for
				// everything else, both at quality 100.
				if (localSrc.endsWith("jpg") || localSrc.endsWith("JPG")
						|| localSrc.endsWith("jpeg")
						|| localSrc.endsWith("JPEG")) {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				} else if (localSrc.endsWith("png") || localSrc.endsWith("PNG")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				} else {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			} catch (OutOfMemoryError o) {
				GLog.info("outOfMemoryError:" + downloadInfo.newSrc);
				return;
			} catch (IOException e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
					System.gc();
				}
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.flush();
						out.close();
					}
					GLog.info("make picture:" + downloadInfo.newSrc);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bitmap != null) {
				bitmap.recycle();
				System.gc();
			}
		}
	}

	/**
	 * Returns the larger of the rounded height and width ratios, or 1 when the image already fits;
	 * e.g. 4000x3000 for 800x600 gives 5, and 1920x1080 for 1280x720 gives round(1.5) = 2.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		GLog.debug("height:" + height);

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = heightRatio >= widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;

	}

}
