/*
 * Chooses local storage folders for downloaded files. getStorePaths builds an ordered candidate
 * list: the main directory first, then at most one external volume. getDownLoadPath walks that
 * list and takes the first folder whose free space, plus any partial or finished copy already
 * there, covers the remote size; compareSizeCanUse makes that decision. When no folder fits and
 * des500Flag is set, the shortfall is reported through HttpToPhpThread, while getWholePaths
 * separately lists every existing boot/data folder without creating any.
 */
package shine.shineplayer.usb;

import android.util.Log;

import cn.alrilin.curl.FtpDownLoad;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.StringExecuteUtil;

public class UsbPathGetter
{
	public static ArrayList<String> getWholePaths()
	{
		ArrayList<String> ret = new ArrayList<String>();

		String path = InfoUtil.localMainDir + "boot/data";
		if (new File(path).exists())
			ret.add(path);

		path = "/mnt/usb/sda1/boot/data";
		if (new File(path).exists())
			ret.add(path);

		path = "/mnt/usb/sdb1/boot/data";
		if (new File(path).exists())
			ret.add(path);

		File file = new File("/storage/");
		if (file.exists())
		{
			for (int i = 0; i < file.listFiles().length; i++)
			{
				File file2 = new File(file.listFiles()[i].getPath() + "/boot/data");
				if (file2.exists())
				{
					ret.add(file2.getPath());
				}
			}
		}

		return ret;
	}

	/**
	 * 获取下载地址
	 * 
	 * @param fileName
	 * @param lRemoteSize
	 * @param des500Flag
	 * @param lFlag
	 * @param id
	 * @return
	 */

	public static String getDownLoadPath(String fileName, long lRemoteSize, boolean des500Flag, int lFlag, String id)
	{
		GLog.debug("flag" + lFlag);
		// VOD XML downloads go straight to fixed VOD folders with no space check. Other file names
		// under this flag fall through to the normal search.
		if (lFlag == FtpDownLoad.ftp_vodXml)
		{
			if (fileName.endsWith(InfoUtil.vodEleXml))
			{
				String vodEleXmlPath = InfoUtil.localVodXmlPublishedDir + InfoUtil.vodEleXml + ".temp";
				return vodEleXmlPath;
			}
			else if (fileName.endsWith(InfoUtil.vodDefaultZipPath))//系统默认素材
			{
				// Only the part from the last '/' is kept, slash included, so the file lands
				// directly in the VOD element folder.
				String substring = fileName.substring(fileName.lastIndexOf("/"));
				String path = InfoUtil.localVodEleDir + substring + ".temp";
				Log.i("info", "mmmmmmmmmmmmmm"+path);
				return path;
			}

		}
		ArrayList<String> pathArr = getStorePaths();
		long localAvailSize = 0;
		String sharePath = null;

		for (Iterator<String> iterator = pathArr.iterator(); iterator.hasNext();)
		{
			sharePath = iterator.next();
			GLog.info("dir:" + sharePath);

			// Folders under the main directory must keep a 500 MB reserve and external ones need
			// none; the flag is passed to compareSizeCanUse as its reserve switch.
			boolean mainDirFlag = sharePath.startsWith(InfoUtil.localMainDir);
			String fullPath;
			// VOD tasks always target the VOD element folder, but free space is still measured on
			// sharePath.
			if (lFlag == FtpDownLoad.ftp_vodTask)
			{
				fullPath = InfoUtil.localVodEleDir + fileName + ".temp";
			}
			else
			{
				fullPath = sharePath + fileName + ".temp";
			}
			File tempExist = new File(fullPath);
			boolean useTemp = tempExist.exists();
			long lTempSize = 0;
			if (useTemp)
			{
				lTempSize = tempExist.length();
			}
			else
			{
				// If there is no .temp file, the finished file is measured instead, using the path
				// minus the 5-character ".temp". Either way, an existing copy's size counts toward
				// the space the download can reuse.
				tempExist = new File(fullPath.substring(0, fullPath.length() - 5));
				if (tempExist.exists())
				{
					lTempSize = tempExist.length();
				}
			}
			File dirFile = new File(sharePath);
			if (!dirFile.exists())
			{
				dirFile.mkdirs();

				InfoUtil.chmodFileDir(dirFile);
			}
			localAvailSize = StringExecuteUtil.getAvailableSpace(sharePath);
			boolean canUse = compareSizeCanUse(lTempSize, localAvailSize, lRemoteSize, mainDirFlag);
			if (canUse)
			{
				return fullPath;
			}
			else if (!canUse && useTemp)
			{
				tempExist.delete();
			}
		}

		// sharePath and localAvailSize here belong to the last folder tried, or are null and 0
		// when there were no candidates. The free bytes are divided down to megabytes before
		// formatting.
		if (des500Flag == true)
		{
			String macAddress = InfoUtil.macAddress;
			float availeValue = localAvailSize / 1024 / 1024;
			availeValue = availeValue < 0 ? 0 : availeValue;
			Log.i("info", "返回给php信息" + sharePath + ":" + StringExecuteUtil.getSizeStr(availeValue) + "磁盘空间不足");
			new HttpToPhpThread(macAddress, sharePath, StringExecuteUtil.getSizeStr(availeValue), id).start();
		}
		return null;
	}

	public static ArrayList<String> getStorePaths()
	{
		ArrayList<String> ret = new ArrayList<String>();

		// The main directory is used only if its volume reports more than 1024 bytes of total
		// space.
		String path = InfoUtil.localMainDir;
		File dir = new File(path);
		if (dir.exists())
		{
			long total = dir.getTotalSpace();
			if (total > 1024)
			{
				path = path + "boot/data";
				dir = new File(path);
				if (!dir.exists())
					dir.mkdirs();

				ret.add(path);
			}
		}

		File dir2 = new File("/mnt/usb/sda1");
		if (dir2.exists())
		{
			long total = dir2.getTotalSpace();
			path = "/mnt/usb/sda1" + "/boot/data";
			dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();

			ret.add(path);
			// Returning here means at most one external volume is ever added, with sda1 preferred
			// over sdb1 and both preferred over /storage.
			return ret;
		}

		dir2 = new File("/mnt/usb/sdb1");
		if (dir2.exists())
		{
			long total = dir2.getTotalSpace();
			path = "/mnt/usb/sdb1" + "/boot/data";
			dir = new File(path);
			if (!dir.exists())
				dir.mkdirs();

			ret.add(path);
			return ret;
		}

		File dir3 = new File("/storage/");
		if (dir3.exists())
		{
			for (int i = 0; i < dir3.listFiles().length; i++)
			{
				GLog.info("dir4.listFiles()[i]:" + dir3.listFiles()[i] + "----"
						+ "dir4.listFiles()[i].length:" + dir3.listFiles()[i].getFreeSpace());
				// Under /storage, entries with 1 MB free or less are skipped, as are names
				// containing sdcard0, emulated, extsd or self. The first remaining entry is added
				// and ends the search.
				if (dir3.listFiles()[i].getFreeSpace() > 1024 * 1024)
				{
					path = dir3.listFiles()[i].getPath() + "/boot/data";
					if (path.contains("sdcard0") || path.contains("emulated") || path.contains("extsd")
							|| path.contains("self") || ("no_system".equals("chuangwei") && path.contains("sdcard")))
					{
						continue;
					}
					dir = new File(path);
					if (!dir.exists())
					{
						boolean mk = dir.mkdirs();
						GLog.info("mkdirs:" + mk);
					}
				}
				else
				{
					continue;
				}

				ret.add(path);
				return ret;
			}
		}

		return ret;
	}

	/**
	 * 比较空间是否够使用
	 * 
	 * @param lTempSize
	 * @param availSize
	 * @param lRemoteSize
	 * @param des500Flag
	 * @return
	 */
	private static boolean compareSizeCanUse(long lTempSize, long availSize, long lRemoteSize, boolean des500Flag)
	{
		// Space is usable only if the available bytes exceed the reserve and available space plus
		// the existing copy minus the remote size still exceeds it. With the 500 MB reserve and
		// 600 MB free, a 50 MB file with no copy leaves 550 MB and passes, while a 150 MB file
		// leaves 450 MB and fails. Without the reserve, any positive remainder passes.
		boolean ret = false;
		long prepared = 0;

		if (des500Flag == true)
		{
			prepared = 500 * 1024 * 1024;
		}
		GLog.debug("des500Flag:" + des500Flag);

		GLog.debug("availSize:" + availSize + "-----freeSize:" + prepared + "------lRemoteSize:" + lRemoteSize);

		long diffSize = 0;
		if (availSize > prepared)
		{
			diffSize = availSize + lTempSize - lRemoteSize;
			ret = diffSize > prepared;
		}

		return ret;
	}

}
