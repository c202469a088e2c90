/*
 * Plain data holder with public fields only and no behaviour, so each field stays null until a
 * caller sets it.
 */
package shine.shineplayer.server;

import java.util.ArrayList;

import shine.shineplayer.xml.ElementXml;

/**
 * 当前播放信息：上报服务器的任务、模板、元素与下载进度
 */
public class CurrentPlayInfoEntity {
	public String macAddress;
	public String currentPlayTaskName;
	public String currentPlayTempId;
	public String currentPlayTempName;
	public String totalDownLoadPercent;
	public String taskId;
	public ArrayList<ElementXml> currentPlayElements;
}
