/*
 * Meeting timing and server helpers; each subclass supplies showToastInfo, which
 * getMeetingInfoList uses to report failures. getNextMeetingTimeInfo scans the locally stored task
 * XML files for the earliest meeting start still ahead today, and returns null when a meeting is
 * running now. getMeetingDuration turns such an hh:mm value into minutes from the current time.
 * getMeetingInfoList fetches the meeting list for this device's MAC from the server.
 */
package shine.shineplayer.meeting;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.usb.HttpService;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.JudgeTaskState;
import shine.shineplayer.xml.ParseXmlUtil;
import shine.shineplayer.xml.TaskXml;
import shine.shineplayer.xml.XmlFileUtils;

public abstract class MeetingUtil {
	
	public abstract void showToastInfo(String msg);
	/**
	 * Files must be named "<playId>.xml". It skips ids at or below 1500000000, exceptPlayId, files
	 * that fail to parse, and tasks not scheduled for today's date and weekday. The result is null
	 * when any remaining task is running now. Otherwise it is the earliest upcoming start (first
	 * five characters of the time), or "24:00" when the folder can't be listed or nothing is
	 * upcoming.
	 */
	public String getNextMeetingTimeInfo(int exceptPlayId){
		ParseXmlUtil pxu = new ParseXmlUtil();
		File file = new File(InfoUtil.localXmlFileDir);
		File[] files = file.listFiles();
		if (files == null) {
			return "24:00";
		}
		String nextMeetingTimeStr = null;
		for (File taskfile : files) {
			if (taskfile == null || taskfile.getName().endsWith(".xml")==false) {
				continue;
			}
			String playIdStr = taskfile.getName();
			// A .xml name that is not an integer makes parseInt throw, which ends the whole scan.
			int playId = Integer.parseInt(playIdStr.substring(0,playIdStr.lastIndexOf(".xml")));
			if (playId<=1500000000 || playId==exceptPlayId) {
				continue;
			}
			TaskXml task = null;
			try {
				task = pxu.parserLocalFile(taskfile);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (task==null) {
				continue;
			}
			JudgeTaskState taskState = task.judgeTaskState;
			boolean right = JudgePlayUtil.getInstance().judgeDateAndWeek(taskState);
			if(!right) {
				continue;
			}
			String[] taskIntervalStrs = task.judgeTaskState.taskIntervalStrs;
			if(taskIntervalStrs == null || taskIntervalStrs.length == 0){
				//没有分时段
				int duringState = JudgePlayUtil.getInstance().judgeDuring(taskState.starttime, taskState.stoptime);
				// Returns at once, because being inside any meeting outweighs every other
				// candidate.
				if(duringState == JudgePlayUtil.SET_TIME_DURING){//当前在某一个会议中
					return null;
				}else if(duringState == JudgePlayUtil.SET_TIME_BEFORE){
					continue;
				}else{
					boolean update = true;
					if(nextMeetingTimeStr != null){
						// The kept time is replaced only when judgeFirstAfterSecondTime(kept,
						// candidate) returns true.
						update = JudgePlayUtil.getInstance().judgeFirstAfterSecondTime(nextMeetingTimeStr, taskState.starttime);
					}
					if(update){
						nextMeetingTimeStr = taskState.starttime.substring(0, 5);
					}
				}
			}else{
				//有分时段
				if (getIntervalDuring(taskIntervalStrs)) {
					//在某一个会议中
					return null;
				}
				String tempStr = getNextTimeStr(taskIntervalStrs);
				if (tempStr!=null) {
					boolean update = true;
					if(nextMeetingTimeStr != null){
						update = JudgePlayUtil.getInstance().judgeFirstAfterSecondTime(nextMeetingTimeStr, tempStr);
					}
					if(update){
						nextMeetingTimeStr = tempStr;
					}
				}
			}
		}
		if (nextMeetingTimeStr==null) {
			return "24:00";
		}
		return nextMeetingTimeStr;
	}
	/**
	 * 是否在一个会议中
	 */
	private boolean getIntervalDuring(String[] taskIntervalStrs) {
		// Reads flat start/stop pairs and returns true as soon as now falls inside one segment.
		int length = taskIntervalStrs.length;
		for(int k=0;k<length;k+=2){
			String startStr = taskIntervalStrs[k];
			String stopStr = taskIntervalStrs[k+1];
			int duringState = JudgePlayUtil.getInstance().judgeDuring(startStr, stopStr);
			if(duringState == JudgePlayUtil.SET_TIME_DURING){
				return true;
			}
		}
		return false;
	}
	/**
	 * 分时段会议的下一个时间点，
	 */
	private String getNextTimeStr(String[] taskIntervalStrs) {
		// If the first segment's start is still ahead, that start is the answer. Otherwise the
		// loop reads pairs shifted by one, a segment's stop with the next segment's start, to test
		// whether now lies in a gap. For example, with 08:00, 09:00, 10:00, 11:00 at 09:30, the
		// only pair checked is 09:00-10:00, so "10:00" is returned; after 11:00 the result is
		// null.
		int length = taskIntervalStrs.length;
		String first = taskIntervalStrs[0];
		boolean afterCurTime = JudgePlayUtil.getInstance().judgeAfterCurTime(first);
		if(afterCurTime){
			return first;
		}
		for(int k=1;k<length-2;k+=2){//检查相邻时间段之间的间隔
			String startStr = taskIntervalStrs[k];
			String stopStr = taskIntervalStrs[k+1];
			int duringState = JudgePlayUtil.getInstance().judgeDuring(startStr, stopStr);
			if(duringState == JudgePlayUtil.SET_TIME_DURING){
				return stopStr;
			}
		}
		return null;
	}
	/**
	 * 获取当前时间与指定时间的间隔分钟
	 */
	public int getMeetingDuration(String timeStr){
		// Counts minutes from now to an hh:mm string; an hour earlier than the current one returns
		// 0. For example, at 10:40 "12:15" gives 2*60 + (15-40) = 95. The "24:00" value gives
		// 14*60 - 40 = 800, the minutes left until midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		String[] strs = timeStr.split(":");
		int newh = Integer.parseInt(strs[0]);
		int newmin = Integer.parseInt(strs[1]);
		if(newh < hour){
			return 0;
		}
		int allMin = (newh - hour)*60;
		allMin += (newmin - min);
		return allMin;
	}
	/**
	 * 获取会议信息列表
	 */
	public ArrayList<MeetingInfoEntity> getMeetingInfoList() {

		// Sends action=template with the device MAC to the meeting config interface and reads the
		// reply as text. A reply of "0" means the terminal is not bound to a room. That case, an
		// empty or missing parsed list, and any exception are each reported through showToastInfo
		// and return null.
		try {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("action","template"));
			params.add(new BasicNameValuePair("mac",InfoUtil.macAddress));
			String addressSrc = InfoUtil.getHttpSrc()+ "interface/meet/config/index.php";
			HttpService hs=new HttpService();
			InputStream is = hs.getHttpStream(addressSrc, params, 2);
			XmlFileUtils util = new XmlFileUtils();
			String json = util.readInputStream(is);

			Log.i("info", "后台返回会议数据=== "+json);
			
			if("0".equals(json)){
				showToastInfo("提示：此终端暂未加入会议室，请通过后台绑定");
				return null;
			}
			MeetingJsInfoPauser pauser = new MeetingJsInfoPauser();
			ArrayList<MeetingInfoEntity> list = pauser.readJsFile(json);
			if(list == null || list.size() == 0){
				showToastInfo("提示：获取服务器会议数据失败");
				return null;
			}

			return list;
		} catch (Exception e) {
			e.printStackTrace();
			showToastInfo("提示：连接服务器出错，请检查网络");
		}
		return null;
	}
}
