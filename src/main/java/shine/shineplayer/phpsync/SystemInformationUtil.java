/*
 * Gathers device status (FTP download progress, disk usage and the wired MAC address) and reports
 * it in one of two ways. The socket path hands a "code||mac||xml" string from
 * UpToServerCurPlayState or DiskInfoUtil to an UpServerInfoThread on the app's thread pool. The
 * MQTT path wraps the same payload in an MQTTInfoBean, serializes it with fastjson and publishes
 * it through MQTTManager. Reports take the MAC from InfoUtil.macAddress, while getMacAddress reads
 * it from files.
 */
package shine.shineplayer.phpsync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.ftpdownload.FtpInfoUtil;
import shine.shineplayer.mqtt.MQTTInfoBean;
import shine.shineplayer.mqtt.MQTTManager;

/**
 * 系统信息获取
 */
public class SystemInformationUtil {

	private final String ETHERNET_SERVICE = "ethernet";
	
	public SystemInformationUtil(){
		
	}
	
	/**
	 * Pushes the total download percentage from FtpInfoUtil into the BroadUtil singleton; nothing
	 * is sent to the server here.
	 */
	public void setSystemInfo(){
		FtpInfoUtil fiUtil = new FtpInfoUtil();
		String infoStr = fiUtil.getTotalDownLoadPersent();
		BroadUtil.getInstance().setMediaSystemInfo(infoStr);
	}
	
	public void setSystemInfo(MQTTManager mManager){
		FtpInfoUtil fiUtil = new FtpInfoUtil();
		String infoStr = fiUtil.getTotalDownLoadPersent();
		BroadUtil.getInstance().setMediaSystemInfo(infoStr);
	}
	
	/**
	 * Socket path: the MAC is uppercased but keeps its colons, and the upload runs on
	 * app.threadPool, so this call returns before the send completes.
	 */
	public void setFtpDownLoadInfo(ShineApp app){
		String macAddress = InfoUtil.macAddress.toUpperCase();
		UpToServerCurPlayState utostate = new UpToServerCurPlayState();
		FtpInfoUtil fiUtil = new FtpInfoUtil();
		String FtpDownLoadinfo = utostate.getCurFtpDownLoadInfoStr(macAddress,fiUtil.getFtpPublicTaskInfo(),fiUtil.getFtpPublicElementInfo());
		Log.i("info", "FtpDownLoadinfo"+FtpDownLoadinfo);
		app.threadPool.execute(new UpServerInfoThread(FtpDownLoadinfo));
	}
	
	public void setFtpDownLoadInfo(MQTTManager mManager){
		String macAddress = InfoUtil.macAddress;
		UpToServerCurPlayState utostate = new UpToServerCurPlayState();
		FtpInfoUtil fiUtil = new FtpInfoUtil();
		// The body string gets InfoUtil.macAddress as stored, while the bean's mac field and the
		// topic use it with colons removed and uppercased; for example "aa:bb:cc:dd:ee:ff" becomes
		// "AABBCCDDEEFF" in ".../shinemds/AABBCCDDEEFF/pub".
		String FtpDownLoadinfo = utostate.getCurFtpDownLoadInfoStr(macAddress,fiUtil.getFtpPublicTaskInfo(),fiUtil.getFtpPublicElementInfo());
		Log.i("info", "FtpDownLoadInfo"+FtpDownLoadinfo);
		MQTTInfoBean mi = new MQTTInfoBean();
		// The bean carries event 1001 while the body string built above is prefixed 1003.
		mi.eventNO = "1001";
		mi.msg = FtpDownLoadinfo;
		mi.mac = macAddress.replace(":", "").toUpperCase();
		mManager.send(JSON.toJSONString(mi), "/0102/0001/shinemds/"+macAddress.replace(":", "").toUpperCase()+"/pub");
	}
	
	public void setDiskInfo(ShineApp app){
		DiskInfoUtil dinfoUtil = new DiskInfoUtil();
		String s = dinfoUtil.diskInfoMethod();
		Log.i("info", "DiskInfo"+s);
		app.threadPool.execute(new UpServerInfoThread(s));
	}
	
	public void setDiskInfo(MQTTManager mManager){
		DiskInfoUtil dinfoUtil = new DiskInfoUtil();
		String s = dinfoUtil.diskInfoMethod();
		Log.i("info", "DiskInfo"+s);
		MQTTInfoBean mi = new MQTTInfoBean();
		// Same shape as the MQTT download report, but with event 1002 and a topic whose first
		// segment is "/0002" instead of "/0102".
		mi.eventNO = "1002";
		mi.msg = s;
		mi.mac = InfoUtil.macAddress.replace(":", "").toUpperCase();
		mManager.send(JSON.toJSONString(mi), "/0002/0001/shinemds/"+InfoUtil.macAddress.replace(":", "").toUpperCase()+"/pub");
	}
	
	private boolean isWifiConnected(ShineApp app){
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// True only when the Wi-Fi network's state is CONNECTED; connecting or suspended states
		// count as not connected.
		boolean isWifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED;
		
		return isWifiConn;
	}
	
	public String getMacAddress(){
		return getWireMacAddress();
	}
	
	private String getWirelessMacAddress(ShineApp app){
		// Returns the MAC that WifiManager reports for the current connection.
		WifiManager wifiMan = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInf = wifiMan.getConnectionInfo();
		
		return wifiInf.getMacAddress();
	}
	
	/**
	 * Lookup order: the first line of InfoUtil.localNetWork when that file exists, otherwise the
	 * eth0 sysfs address, falling back to wlan0 when eth0 is absent. Returns null if the first
	 * file is empty, and "" if the sysfs read throws an IOException.
	 */
	private String getWireMacAddress(){
		String macSerial = null;
		
		// Both sides of the first comparison are the same literal, so this branch is always
		// entered and the file is consulted whenever it exists.
		if("no_system".equals("no_system")||"no_system".equals("m3288")){
			File mymac = new File(InfoUtil.localNetWork);
			if(mymac.exists()){
				try {
					FileInputStream fis = new FileInputStream(mymac);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					try {
						String mymacString = br.readLine();
						return mymacString;
					} finally {
						br.close();
					}
				} catch (IOException e) {
					// An IOException here falls through to the sysfs lookup below.
					e.printStackTrace();
				}
			}
		}
		
		macSerial = "";
		
		File mac = new File("/sys/class/net/eth0/address");
		
		if(!mac.exists()){
			mac = new File("/sys/class/net/wlan0/address");
		}
		
		FileInputStream fis = null;
		// 17 bytes fit a MAC in its usual text form "xx:xx:xx:xx:xx:xx", so the newline that sysfs
		// appends is left unread.
		byte[] buffer = new byte[17];
		byte[] buffer2 = new byte[0];
		
		try {
			fis = new FileInputStream(mac);
			int iRead = fis.read(buffer);
			// Copies only the bytes actually read, so a shorter read yields a shorter string.
			buffer2 = new byte[iRead];
			System.arraycopy(buffer, 0, buffer2, 0, iRead);
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(fis != null){
					fis.close();
					fis = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		try {
			macSerial = new String(buffer2, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return macSerial;
	}
	
	//获取系统时间
	public String getSystemTime(String format){
		// format is a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm:ss", applied in the
		// default time zone and locale.
		Calendar curr = Calendar.getInstance();
        Date curDate = curr.getTime();
        SimpleDateFormat df2 = new SimpleDateFormat(format);
        String sysTime = df2.format(curDate);
        return sysTime;
	}
}
