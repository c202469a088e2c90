/*
 * Checks for app updates over FTP on a background thread and posts progress and results to the UI
 * Handler. run first waits for a network and fetches the speech service package file if that
 * package is not installed. It then downloads a version file, compares its version with the
 * installed versionCode, and downloads the new APK only when it is newer. The APK is passed on as
 * a file URI only after its MD5 matches the version file and its signatures match the installed
 * package. Other outcomes post MSG_UPDATE_FAIL with a message, and what is done with the URIs is
 * up to the Handler's owner.
 */
package shine.shineplayer.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import cn.alrilin.curl.FtpDownLoadByJava;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.meeting.MD5;

public class UpdateThread extends Thread 
{

	private String versionPath = "/UpgradeAndroidApp/tv/version";
	private String apkPath = "/UpgradeAndroidApp/tv/shineplayer.apk";

	private final String speakAPKName = "com.iflytek.speechcloud";
	private String speakAPKPath = "/UpgradeAndroidApp/tv/SpeechService.apk";
	private Context context;
	
	private Handler handler;
	public UpdateThread(Context context,Handler handler)
	{
		this.handler = handler;

		this.context = context;
		
		// Each branch replaces all three remote paths together, so the version file, APK and
		// speech file always come from the same folder.
		if ("no_system".equals("haixin55"))
		{
			versionPath = "/UpgradeAndroidApp/55/version";
			apkPath = "/UpgradeAndroidApp/55/shineplayer.apk";
			speakAPKPath = "/UpgradeAndroidApp/55/SpeechService.apk";
		}
		else if ("no_system".equals("m3288"))
		{
			versionPath = "/UpgradeAndroidApp/m3288/version";
			apkPath = "/UpgradeAndroidApp/m3288/shineplay.apk";
			speakAPKPath = "/UpgradeAndroidApp/m3288/SpeechService.apk";
		}
	}

	public void run()
	{

		InfoUtil.setSystemInfos();

		File file = new File(InfoUtil.localUpdate);
		if (!file.exists())
		{
			file.mkdirs();
			file.canWrite();
			file.canRead();
		}
		// Polls once a second. After about 31 seconds without a network, time exceeds 30 and the
		// thread ends with a failure message.
		int time = 0;
		while (!isNetworkConnected(context))
		{

			SystemClock.sleep(1000);
			time++;
			if (time > 30)
			{
				handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL,"下载更新失败.").sendToTarget();
				return;
			}
		}

		handler.obtainMessage(HomeActivity.MSG_PRO_INFO, "").sendToTarget();
		handler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始检测科大讯飞").sendToTarget();


		File file1 = null;

		// A leftover copy is deleted before downloading, so the file reported afterwards is the
		// one fetched now.
		if (! isPkgInstalled(context, speakAPKName))
		{
			file1 = new File(InfoUtil.localUpdate + "SpeechService.apk");
			if (file1.exists())
			{
				file1.delete();
			}
			handler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始下载科大讯飞").sendToTarget();
			if (downloadFile(speakAPKPath, "SpeechService.apk", 0))
			{
				// file1 was set above in this branch, so it names InfoUtil.localUpdate +
				// "SpeechService.apk", the same file name passed to downloadFile.
				Uri uri = Uri.parse("file://" + file1.getPath());
				handler.obtainMessage(HomeActivity.MSG_SPEAK_UPDATE_SUCCESS, uri).sendToTarget();
			}
			else
			{
				GLog.info("download SpeechService failed.");
			}
		}

		int lVersion = 0;
		String lMd5 = "";
		File dir = new File(InfoUtil.localUpdate);
		if (!dir.exists())
		{
			dir.mkdirs();
			dir.canWrite();
			dir.canRead();
			dir.canExecute();
		}
		// The old version and APK files are removed first, so a failed download cannot leave an
		// earlier file to be parsed or checked.
		file = new File(InfoUtil.localUpdate + "version");
		file.delete();
		file = new File(InfoUtil.localUpdate + "shinePlayer.apk");
		file.delete();

		if (downloadFile(versionPath, "version", 0))
		{
			file = new File(InfoUtil.localUpdate + "version");

			BufferedReader reader = null;
			FileInputStream inputStream = null;
			try
			{
				inputStream = new FileInputStream(file);

				reader = new BufferedReader(new InputStreamReader(inputStream));
				String tempString = null;
				// Each line is split at '=' and only the keys version and md5 are used; for
				// example, the line version=12 sets lVersion to 12. A line without '=' or a
				// non-numeric version throws into the generic catch below.
				while ((tempString = reader.readLine()) != null)
				{

					String[] values = tempString.split("=");

					if (values[0].equals("version"))
					{
						lVersion = Integer.parseInt(values[1]);
					}
					else if (values[0].equals("md5"))
					{
						lMd5 = values[1];
					}
				}
				reader.close();
				inputStream.close();

				GLog.info("version:" + lVersion + "----md5:" + lMd5);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
			}
			catch (Exception e)
			{
				handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
			}

			PackageManager pm = context.getPackageManager();
			try
			{
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				int version = pi.versionCode;

				GLog.info("local apk version:" + pi.versionCode + "==" + version);

				// Updates only when the remote version is strictly newer. With lVersion 12 and
				// installed versionCode 11 the APK is downloaded; with equal versions the "not a
				// new version" failure is posted instead.
				if (lVersion > version)
				{
					if (downloadFile(apkPath, "shinePlayer.apk", 0))
					{
						
						File apkFile = new File(InfoUtil.localUpdate + "shinePlayer.apk");

						// Both the MD5 string comparison and the signature check must pass before
						// the URI is sent. A file that fails either check is deleted so it cannot
						// be picked up later.
						if (MD5.getMd5ByFile(apkFile).equals(lMd5))
						{
							if (isSignedAsInstalled(apkFile))
							{
								Uri uri = Uri.parse("file://" + apkFile.getPath());
								handler.obtainMessage(HomeActivity.MSG_UPDATE_SUCCESS,uri).sendToTarget();
							}
							else
							{
								GLog.info("download apk signature does not match installed package.");
								apkFile.delete();
								handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
							}
						}
						else
						{
							GLog.info("download apk md5:" + MD5.getMd5ByFile(apkFile));
							apkFile.delete();
							handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.MD5值不一致.").sendToTarget();
						}
					}
					else
					{
						handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
					}
				}
				else
				{
					handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.非新版本更新.").sendToTarget();
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新version失败.").sendToTarget();
		}
	}



	/**
	 * Each call creates a new downloader, writes to InfoUtil.localUpdate + fileName and passes the
	 * attempt number through. A returned result counts only if it contains "success", and such a
	 * false return is not retried; only exceptions retry, up to three attempts (times 0, 1, 2).
	 * After the third exception this method posts MSG_UPDATE_FAIL itself, so the caller may post a
	 * second failure message as well.
	 */
	private boolean downloadFile(String path, final String fileName, int times)
	{
		FtpDownLoadByJava ftpDownLoadByJava = new FtpDownLoadByJava((HomeActivity) context);
		try
		{
			String curlPwd = InfoUtil.curlPwd;
			String result = ftpDownLoadByJava.downloadFile(curlPwd, path, InfoUtil.localUpdate + fileName, times, "-1");
			return result.contains("success");
		}
		catch (Exception e)
		{
			times++;
			if (times < 3)
			{
				return downloadFile(path, fileName, times);
			}
			else
			{
				handler.obtainMessage(HomeActivity.MSG_UPDATE_FAIL, "下载更新失败.").sendToTarget();
				return false;
			}
		}
	}

	/**
	 * Returns true only when the downloaded archive declares this app's own package name and its
	 * signature array equals the installed one element by element, in order. An unreadable
	 * archive, an archive with no signatures, or a missing installed package all give false.
	 */
	private boolean isSignedAsInstalled(File apkFile)
	{
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName))
		{
			return false;
		}
		try
		{
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * 检测该包名所对应的应用是否存在
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean isPkgInstalled(Context context, String packageName)
	{
		if (packageName == null || "".equals(packageName))
			return false;
		// getApplicationInfo throws NameNotFoundException for a package that is not present, and
		// that case is mapped to false.
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
			if (info == null)
				return false;
			else
				return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * 检测网络是否存在
	 */
	public boolean isNetworkConnected(Context context)
	{
		// Returns the active network's isAvailable flag. With no active network or a null context
		// it returns false, which keeps run's polling loop waiting.
		if (context != null)
		{
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null)
			{
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}
}
