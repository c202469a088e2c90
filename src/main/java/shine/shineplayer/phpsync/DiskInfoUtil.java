/*
 * Builds the disk-usage report string. It combines the upper-cased MAC address, one entry per USB
 * path plus /system, and the current time. UpToServerCurPlayState.getDiskInfoStr does the
 * formatting.
 */
package shine.shineplayer.phpsync;

import java.util.ArrayList;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.xml.StringExecuteUtil;

public class DiskInfoUtil {
	
	public DiskInfoUtil() {
		
	}
	
	public String diskInfoMethod() {
		
		String macAddress = InfoUtil.macAddress;
		
		// Requires InfoUtil.macAddress to be set already; a null value throws NullPointerException
		// here.
		macAddress = macAddress.toUpperCase();
		
		ArrayList<DiskInfoEntity> diskInfoList = getDiskList();
		
		SystemInformationUtil systemInformationUtil = new SystemInformationUtil();
		
		String strTime = systemInformationUtil.getSystemTime("yyyy-MM-dd HH:mm:ss");
		
		UpToServerCurPlayState upToServerCurPlayState = new UpToServerCurPlayState();
		
		String diskInfoStr = upToServerCurPlayState.getDiskInfoStr(macAddress, diskInfoList, strTime);
		
		return diskInfoStr;
	}
	
	private ArrayList<DiskInfoEntity> getDiskList() {
		ArrayList<DiskInfoEntity> list = new ArrayList<DiskInfoEntity>();
		for (String wholePath : UsbPathGetter.getWholePaths()) {
			DiskInfoEntity entity = StringExecuteUtil.diskSpace(wholePath);
			list.add(entity);
		}
		// /system is always appended last, so the list has at least one entry even when no USB
		// path exists.
		DiskInfoEntity entity = StringExecuteUtil.diskSpace("/system");
		list.add(entity);
		return list;
	}

}
