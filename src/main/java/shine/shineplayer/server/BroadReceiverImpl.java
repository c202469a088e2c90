/*
 * Applies setting broadcasts in two ways: server_info is merged into the key=value lines already
 * in the ini file, the whole file is rewritten, and the player's handler is told only when that
 * write succeeds, while wire_info just sets static fields of InfoUtil and writes no file. init
 * must run before any broadcast arrives, since it both registers the receiver and stores the app
 * whose handler onReceive uses. readIni keeps every key=value line in file order, and writeIni
 * writes them back under one section header.
 */
package shine.shineplayer.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;

/**
 * 接收设置广播（shine.intent.action.WEB_SETTING，发送方须持有同签名权限 shine.shineplayer.permission.WEB_SETTING）：
 * server_info "ip|port|ftpip|ftpport|ftpuser|ftppwd" 写入network.ini并通知播放器（消息14）；
 * wire_info "0|ip|mask|gate|dns|" 记下有线网络设置
 */
public class BroadReceiverImpl extends BroadcastReceiver {

	private ShineApp shineApp;

	public void init(BroadUtil broadUtil, ShineApp shineApp) {
		this.shineApp = shineApp;
		// The permission argument makes the system deliver only broadcasts whose sender holds it.
		shineApp.registerReceiver(this, new IntentFilter("shine.intent.action.WEB_SETTING"),
				"shine.shineplayer.permission.WEB_SETTING", null);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra("action");
		String data = intent.getStringExtra("data");
		GLog.info("WEB_SETTING:" + action + "==" + data);
		if (data == null) {
			return;
		}
		// The bar is escaped because split takes a regex; trailing empty fields are dropped, so
		// "0|ip|mask|gate|dns|" yields 5 items.
		String[] items = data.split("\\|");
		if ("server_info".equals(action) && items.length >= 6) {
			// Starting from the current keys keeps every other setting; putting an existing key
			// replaces its value but keeps its place in the order.
			Map<String, String> ini = readIni();
			ini.put("commuip", items[0]);
			ini.put("commuport", items[1]);
			ini.put("ftpip", items[2]);
			ini.put("ftpport", items[3]);
			ini.put("ftpusr", items[4]);
			ini.put("ftppasswd", items[5]);
			if (writeIni(ini) && shineApp.getHandler() != null) {
				shineApp.getHandler().sendEmptyMessage(HomeActivity.MSG_CHANGE_NETINFO);
			}
		} else if ("wire_info".equals(action) && items.length >= 5) {
			// Field 0 is skipped, and these values live only in memory.
			InfoUtil.selfIp = items[1];
			InfoUtil.net = items[2];
			InfoUtil.gate = items[3];
			InfoUtil.dns = items[4];
		}
	}

	/**
	 * 读出network.ini的键值，保持原有顺序
	 */
	private Map<String, String> readIni() {
		Map<String, String> ini = new LinkedHashMap<>();
		File iniFile = new File(InfoUtil.localIniFilePath);
		if (iniFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile)))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Limit 2 keeps a value that itself contains '=' whole; lines without '=',
					// such as the section header, are dropped.
					String[] temp = line.split("=", 2);
					if (temp.length == 2) {
						ini.put(temp[0], temp[1]);
					}
				}
			} catch (Exception e) {
				// A read error leaves the lines read so far in the map, and the merge still goes
				// ahead with them.
				e.printStackTrace();
			}
		}
		return ini;
	}

	private boolean writeIni(Map<String, String> ini) {
		new File(InfoUtil.localIniFileDir).mkdirs();
		// The header is written back here because readIni drops it.
		StringBuilder content = new StringBuilder("[showserver]\n");
		for (Map.Entry<String, String> entry : ini.entrySet()) {
			content.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		try (FileOutputStream out = new FileOutputStream(InfoUtil.localIniFilePath)) {
			out.write(content.toString().getBytes());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
