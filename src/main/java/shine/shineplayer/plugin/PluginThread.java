/*
 * Runs on a background thread to make sure a local copy of the plugin's weather data source
 * exists, parse it with SAX into one key/value map per page, and turn those maps into WeatherXml
 * lists on the PluginXml. It then posts the same PluginXml to the given Handler with what = 1. The
 * source is saved locally when the file is missing or when the shared MstarTimerAdjust flag asks
 * for an update. Parsing and the message only happen if the file then exists and is non-empty.
 */
package shine.shineplayer.plugin;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import shine.shineplayer.server.MstarTimerAdjust;
import shine.shineplayer.web.HtmlFileUtils;
import shine.shineplayer.xml.PluginXml;
import shine.shineplayer.xml.WeatherItem;
import shine.shineplayer.xml.WeatherXml;

public class PluginThread extends Thread {

	private PluginXml pluginXml;
	private Handler handler;

	public PluginThread(PluginXml pluginXml, Handler handler) {
		this.pluginXml = pluginXml;
		this.handler = handler;
	}

	public void run() {
		String datasrc = pluginXml.datasrc;
		File localfile = HtmlFileUtils.getInstance()
				.getLocalWeatherHtmlPath(datasrc);
		// The flag lives on the MstarTimerAdjust singleton and is cleared after saving, so later
		// runs reuse the local file until something sets it again.
		boolean needupdate = MstarTimerAdjust.getInstence().needWheatherUpdate;
		if (!localfile.exists() || needupdate) {
			// 存储天气页面到本地
			HtmlFileUtils.getInstance().saveWeatherPageFileToLocal(datasrc);
			MstarTimerAdjust.getInstence().needWheatherUpdate = false;
		}
		// Checked again after the save, so a failed or empty download leads to no parse and no
		// message.
		if (localfile.exists() && localfile.length() > 0) {
			// 读取XML文件进行解析
			SAXParser parser;
			FileInputStream is = null;
			try {
				// 初始化Handler
				XmlWeatherdataParseHandler handler = new XmlWeatherdataParseHandler();
				// 通过SAXParserFactory的newInstance创建SAXParser实例
				parser = SAXParserFactory.newInstance().newSAXParser();
				// 打开本地文件并调用SAXParser的parse方法进行解析
				is = new FileInputStream(localfile);
				parser.parse(is, handler);

				ArrayList<HashMap<String, String>> listhashmap = handler
						.getWeatherDataLists();
				// With no pages parsed, weatherPages keeps its earlier value but the message is
				// still sent.
				if (listhashmap != null && listhashmap.size() > 0) {
					pluginXml.weatherPages = new ArrayList<ArrayList<WeatherXml>>();
					HashMap<String, WeatherItem> weatherItemMaps = pluginXml.weatherItemMaps;
					for (HashMap<String, String> map : listhashmap) {// 每页
						ArrayList<WeatherXml> weatherxmls = new ArrayList<WeatherXml>();
						// Attributes follow HashMap key order, not document order, so a page's
						// list order is not fixed.
						for (String key : map.keySet()) {// 天气属性
							WeatherXml weatherXml = new WeatherXml();
							weatherXml.data = map.get(key);
							weatherXml.format = key;
							// Left null when weatherItemMaps has no entry for this format key.
							weatherXml.weatherItem = weatherItemMaps.get(key);
							weatherxmls.add(weatherXml);
						}
						pluginXml.weatherPages.add(weatherxmls);
					}
				}

				Message msg = Message.obtain();
				msg.obj = pluginXml;
				msg.what = 1;
				this.handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
}
