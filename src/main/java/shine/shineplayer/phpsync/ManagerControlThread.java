/*
 * Applies a device management schedule: the volume mode, screen, FTP and volume timers, and a
 * timed power-off paired with a wake-up time. run either uses the ControlXml given to the
 * constructor or parses the local manager XML; when neither yields data, it schedules a daily
 * reboot at the time on the first line of AutoOnOff.ini. setManager passes the screen, FTP and
 * volume lists to MstarTimerAdjust and sends the power list to resetIntervalC2Control. That method
 * replaces the single static c2Timer and picks weekly or date-range mode from the first entry.
 * Both modes build close and open moments as "yyyy-MM-dd HH:mm:ss" strings and schedule a task at
 * the close moment that hands the open moment to BroadUtil.setC2Control.
 */
package shine.shineplayer.phpsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.alrilin.timingboot.TimingBootUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;
import shine.shineplayer.server.MstarTimerAdjust;
import shine.shineplayer.xml.JudgePlayUtil;

/**
 * Each instance is one pass over a schedule; a non-null ControlXml means a freshly supplied
 * schedule, and null means the saved file must be read.
 */
public class ManagerControlThread implements Runnable{
	
	private ControlXml controlXml;
	private Handler handler;
	private ShineApp shineApp;
	/**
	 * Static, so every instance in the process shares it; each reschedule cancels and purges the
	 * previous timer before creating a new one, so at most one power or reboot schedule is
	 * pending.
	 */
	private static Timer c2Timer; // 本类持有定时关机的timer且只允许一个
	/**
	 * Holds the next open moment found when the device is outside every play window; the
	 * close-at-once task reads it when it fires one second later.
	 */
	private String nextStart = null;
	
	/**
	 * Pass null for controlXml2 to make run fall back to the saved manager file.
	 */
	public ManagerControlThread(ControlXml controlXml2,Handler handler, ShineApp shineApp) {
		this.controlXml = controlXml2;
		this.handler = handler;
		this.shineApp = shineApp;
	}

	/**
	 * A supplied schedule is applied with initRun true, so screen and power timers are reset at
	 * once; a schedule read from disk uses initRun false, so they are posted through the handler
	 * with a delay.
	 */
	@Override
	public void run() {
		if(this.controlXml != null){
			setManager(controlXml,true);
		}else{
			ControlXml	controlXmlParse = parseManagerInfo();
			if(controlXmlParse != null){
				setManager(controlXmlParse,false);
			}else{//读ini文件的例行关电
				
					// Only reached when there is no usable schedule; the first line of this file
					// is taken as a daily "HH:mm:ss" reboot time.
					File file = new File("/extdata/work/show/AutoOnOff.ini");
		    		if(file.exists()){
		    			try {
		    				BufferedReader bufferedReader = null;
		    				bufferedReader = new BufferedReader(new FileReader(file));
		    				String str = null;
		    				str = bufferedReader.readLine();
		    				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
		    						"HH:mm:ss", Locale.CHINA);
		    				bufferedReader.close();
		    				/** 实例化一个(SimpleDateFormat)类simpleDateFormat，解析时间使用 */
		    				try {
		    					// Serves only as validation: a null line from an empty file or a
		    					// malformed time throws here, the empty catch swallows it, and the
		    					// existing c2Timer is left untouched.
		    					simpleDateFormat.parse(str);
								Calendar cal = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
								Date today = new Date();
								SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
								String time1 = sdf1.format(today) +" "+str;
								Date date = new Date();
								// If the time has already passed today, it moves to tomorrow; for
								// example, "03:30:00" read at 14:00 is scheduled for 03:30 the
								// next day.
								if(!date.before(sdf.parse(time1))) {
									cal.setTime(sdf.parse(time1));
									cal.add(Calendar.DATE, 1);
									time1 = sdf.format(cal.getTime());
								}
								// When it fires, it shows the cleaning notification, waits 10
								// seconds so the notice can be seen, and then runs the reboot root
								// command when the board check passes.
								TimerTask timerTask = new TimerTask() {
									@Override
									public void run() {
										showNotification(shineApp,1,R.drawable.ic_launcher,"系统定时清理中，感谢配合~！" ,"系统定时清理中，感谢配合~！");
										SystemClock.sleep(10000);
										//判断是否是海信套板的系统
										if(!"no_system".contains("haixin")){
											SystemManager systemManager = new SystemManager();
											systemManager.RootCommand("reboot");
										}
									}	
								};
								Date clearTime = sdf.parse(time1);
								// The old timer is cancelled only after parsing succeeds, so a bad
								// file does not clear a schedule that is already pending.
								if (c2Timer != null) { // 如果已经有定时阻止任务
									c2Timer.cancel(); // 取消还
									c2Timer.purge();
									c2Timer = null;
								}
								c2Timer = new Timer(); // 从新new一个
								c2Timer.schedule(timerTask, clearTime);
							} catch (Exception e) {
								
							}
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		    		}
			}
		}
	}
	

	/**
	 * 解析当前管理文件(封装process控制的信息)
	 */
	private ControlXml parseManagerInfo() {

		// Returns null when the file is absent or the XML or I/O fails, which sends run into the
		// AutoOnOff.ini fallback.
		File file = new File(InfoUtil.localManagerInfoXmlFilePath);
		if (file.exists()) {
			ManageInfoParser infoParser = new ManageInfoParser();
			try {
				return infoParser.parserLocalFile(file);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	
	/**
	 * 根据配置管理文件进行对应处理
	 */

	private void setManager(ControlXml controlXml1,boolean initRun) {
		
		// manualVol "1" means a fixed system volume taken from systemvolume; "0" means the volume
		// follows volumeControlLists (see below).
		String systemvolume = controlXml1.systemvolume;
		String manualVol = controlXml1.manualVol;
		GLog.debug("系统音量:" + systemvolume + "---manualVol:" + manualVol);
		// 音效控制部分
		if (systemvolume != null && "1".equals(manualVol)) {
			// The remote flag file is removed whenever a volume mode is applied, in either branch.
			File deleteRemote = new File(InfoUtil.localManagerInfoXmlFileRemoteFlag);
        	if(deleteRemote.exists()){
        		deleteRemote.delete();
        	}
        	// Integer.parseInt throws NumberFormatException on a non-numeric volume, which ends
        	// setManager before any list is processed.
        	int setVolume = Integer.parseInt(systemvolume);
        	new VolumeSet().resetSystemVolume(setVolume, shineApp);
		}
		
		ArrayList<SegmentXml> c2ControlLists =  controlXml1.c2ControlLists;
		ArrayList<SegmentXml> screenControlLists =  controlXml1.screenControlLists;
		ArrayList<SegmentXml> ftpControlLists =  controlXml1.ftpControlLists;
		ArrayList<SegmentXml> volumeControlLists =  controlXml1.volumeControlLists;
		
		if (screenControlLists != null && screenControlLists.size() > 0) {
				// When the schedule comes from disk, screen timers are applied 5 seconds later
				// through the handler, on the handler's thread.
				if(!initRun){//循环执行
					handler.postDelayed(new ScreenControlRunnable(screenControlLists), 5000);
				}else{//初次执行
					resetIntervalscreenControl(screenControlLists);
				}
				
		}
		
		// FTP timers are applied immediately in both modes.
		if (ftpControlLists != null && ftpControlLists.size() > 0) {
			resetIntervalftpControl(ftpControlLists);
		}
		
		if (volumeControlLists != null && volumeControlLists.size() > 0) {
			if("normal".equals("normal")){
				// Volume schedules apply only in automatic mode ("0"); in manual mode the lists
				// are ignored.
				String statue = manualVol;
				if ("0".equals(statue)) {
					File deleteRemote = new File(InfoUtil.localManagerInfoXmlFileRemoteFlag);
		        	if(deleteRemote.exists()){
		        		deleteRemote.delete();
		        	}
					resetIntervalvolumeControl(volumeControlLists);
				}
			}
		}
		
		if (c2ControlLists != null && c2ControlLists.size() > 0) {
			
			if(!initRun){//循环执行
				// 600000 ms is 10 minutes; c2Runnable re-reads the file at that point, so edits
				// made meanwhile take effect.
				handler.postDelayed(new c2Runnable(c2ControlLists), 600000);
			}else{//初次执行
				resetIntervalC2Control(c2ControlLists);
			}
		}
	}

	/**
	 * Delayed power-schedule reset that prefers the latest saved list over the one captured at
	 * construction.
	 */
	private class c2Runnable implements Runnable{
		private ArrayList<SegmentXml>  arrayList;
		c2Runnable( ArrayList<SegmentXml> c2ControlLists) {
			this.arrayList = c2ControlLists;
		}
		@Override
		public void run() {
			
			// If the file is missing or parsing fails, arrayList keeps the captured list; if the
			// parsed file has no power list, null is passed on and the reset does nothing.
			File file = new File(InfoUtil.localManagerInfoXmlFilePath);
			ManageInfoParser infoParser = new ManageInfoParser();
			if (file.exists()) {
				try {
					ControlXml  controlXml = infoParser.parserLocalFile(file);
					arrayList = controlXml.c2ControlLists;
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			resetIntervalC2Control(arrayList);
		}
		
	}
	
	/**
	 * Delayed screen-timer reset; it uses the list captured at construction without re-reading the
	 * file.
	 */
	private class ScreenControlRunnable implements Runnable{
		private ArrayList<SegmentXml>  arrayList;
		ScreenControlRunnable( ArrayList<SegmentXml> c2ControlLists) {
			this.arrayList = c2ControlLists;
		}

		@Override
		public void run() {
			GLog.info("ManagerControlThread run");
			resetIntervalscreenControl(arrayList);
		}
	}
	
	private void resetIntervalscreenControl(ArrayList<SegmentXml> screenControlLists) {
	       MstarTimerAdjust.getInstence().adjustIntervalScreenTimer(screenControlLists);
	}

	private void resetIntervalC2Control(ArrayList<SegmentXml> c2ControlLists){
		// An empty or null list returns before the timer is touched, so the previous power
		// schedule stays in force.
		if(c2ControlLists == null || c2ControlLists.size() == 0){
			return;
		}
		
    	try {
    		// The replacement timer is created before either mode runs, so an all-"00:00" schedule
    		// (which returns early) still leaves a fresh timer with nothing scheduled.
    		if (c2Timer != null) { // 如果已经有定时阻止任务
				c2Timer.cancel(); // 取消还
				c2Timer.purge();
				c2Timer = null;
			}
    		c2Timer = new Timer(); // 从新new一个
			// Only the first entry is checked: without start and stop dates the whole list is
			// treated as a weekly schedule, otherwise as date-range periods.
			if (c2ControlLists.get(0).startDate == null
					&& c2ControlLists.get(0).stopDate == null) {
				judgeSegXmlsDuring(c2Timer, c2ControlLists);
			} else {
				judgeSegXmlsDuringInDays(c2Timer, c2ControlLists);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		//海信板卡在这里清除定时开关机时间
		if("no_system".equals("haixin")){
			 HomeActivity.powerOnOffManager.clearPowerOnOffTime();
			 
		}
	}
	
	
	/**
	 * Weekly mode; each entry's day is a weekday number matched against DAY_OF_WEEK minus 1, so 0
	 * is Sunday and 6 is Saturday.
	 */
	private void judgeSegXmlsDuring(Timer timerDest,ArrayList<SegmentXml> c2ControlLists)throws ParseException,RemoteException{
		//首先查看有没有全部多为00:00的能降为不控制
		if(judgeAll00Control(c2ControlLists)){
			// Every entry is "00:00"–"00:00", so nothing is scheduled and power control is
			// effectively off.
			return;
		}
		
		// False only when every entry is a full day "00:00"–"23:59"; in that case there is nothing
		// to close, and the else branch schedules the daily AutoOnOff.ini reboot on the new timer.
		if(judgeNeedControl(c2ControlLists)){
			Calendar c = Calendar.getInstance();
			c.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
			Date curTime = new Date();
			c.setTime(curTime);
			Log.i("info", "curTimer："+dateFormat2.format(curTime));
			// Example: on a Wednesday, DAY_OF_WEEK is 4, so cur is 3.
			int cur = c.get(Calendar.DAY_OF_WEEK)-1;
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		    Log.i("info", "cur---num "+cur);
		    // Non-null means the current time is inside a play window; the result is {close
		    // moment, next open moment}.
		    String[] result = getIntervalColseAndOpenTime(dateFormat, c, cur, c2ControlLists);
		    if(result==null){
		    	
		    	// Outside every window: the device is closed almost at once, and this search finds
		    	// when it should open again.
		    	int size = c2ControlLists.size();
		    	SegmentXml secondItem = null;
	    		for(int i =0;i<size;i++){
	    			secondItem = c2ControlLists.get(i);
	    			int num = Integer.parseInt(secondItem.day);
	    			int nextdayNum;
	    			// On Monday to Saturday, Sunday (0) is moved to 7 so it counts as the end of
	    			// the week, and entries for past weekdays are skipped; for example, with cur
	    			// 3, day 5 gives offset 2 and day 0 gives offset 4.
	    			if(cur!=0){
	    				if(num==0){
	    					num +=7;
	    				}
	    				nextdayNum = num-cur;
	    				if(nextdayNum<0){
	    					continue;
	    				}
	    			}else{
	    				// On Sunday (cur 0), only Sunday entries are looked at in this pass, with
	    				// offset 0.
	    				if(num==0){
	    					nextdayNum = 0;
	    				}else{
	    					continue;
	    				}
	    			}
	    			c.setTime(new Date());
	    			c.add(Calendar.DATE, nextdayNum);
	    			// dateFormat ends with a space, so date + "HH:mm" + ":00" forms a full
	    			// "yyyy-MM-dd HH:mm:ss" string.
	    			String time = dateFormat.format(c.getTime())+secondItem.openTime+":00";
	    			
	    			// The first entry in list order whose open moment is still ahead and whose
	    			// close time is not "00:00" wins, so the result depends on the list being
	    			// ordered by day and time.
	    			if(JudgePlayUtil.getInstance().judgeDateBeforeOrAfter(time) == JudgePlayUtil.SET_TIME_AFTER && !"00:00".equals(secondItem.closeTime)){
	        			nextStart = time;
	        			break;
	        		}
	    		}
	    		
	        	// Nothing was found this week, so every entry is tried again one week later; with
	        	// cur 3, day 1 gives 1 + 7 - 3 = 5 days ahead, which is next Monday.
	        	if(nextStart==null){
	        		
	        		for(int i =0;i<size;i++){
		    			secondItem = c2ControlLists.get(i);
		    			int num = Integer.parseInt(secondItem.day);
		    			int nextdayNum;
		    			if(cur!=0){
		    				// On Sunday the day number is not shifted, so day n is n days ahead.
		    				num +=7;
		    			}
		    			nextdayNum = (num)-cur;
		    			c.setTime(new Date());
		    			c.add(Calendar.DATE, nextdayNum);
		    			String time = dateFormat.format(c.getTime())+secondItem.openTime+":00";
		    			
		    			if(JudgePlayUtil.getInstance().judgeDateBeforeOrAfter(time) == JudgePlayUtil.SET_TIME_AFTER && !"00:00".equals(secondItem.closeTime)){
		        			nextStart = time;
		        			break;
		        		}
		    		}
	        	}
	        	// Closes one second from now and passes nextStart as the wake-up time.
	        	timerDest.schedule(new TimerTask() {
					@Override
					public void run() {
						Log.i("info", "close at once,open Time:"+nextStart);
						BroadUtil.getInstance().setC2Control(nextStart);
					}
				},1000);
	        	
		    }else{
		        Log.i("info", "close Time:"+result[0]+",open Time:"+result[1]);
		        if (!"no_system".equals("no_system")) {
		        	if (!"no_system".equals("haixin")
		        			&& !"no_system".equals("haixin55")
		        			&& !"no_system".equals("chuangwei")
		        			&& !"no_system".equals("m3288")) {
		        		int ret = new TimingBootUtils().setRtcTime(result[1]);
		    			if (ret != 0) {
		    				GLog.info("设置开机时间异常 " + result[1] + " result:" + ret);
		    			} else {
		    				GLog.info("设置开机时间 " + result[1]);
		    			}
		        	}
				}
		        // At the close moment result[0], the task sends the open moment result[1] to
		        // setC2Control.
		        TimerTask timerTaskOpen = new TimerTask() {
					@Override
					public void run() {
						GLog.info("times1:"+result[1]);
						BroadUtil.getInstance().setC2Control(result[1]);
					}
		    	};
			    Date times1;
				// dateFormat2 is pinned to GMT+8, so the close moment is read in that zone
				// whatever the device zone is.
				times1 = dateFormat2.parse(result[0]);
				GLog.info("when:"+times1.toString());
			    timerDest.schedule(timerTaskOpen, times1);
		    }
		}else{
			// Repeats the daily reboot logic of run, but schedules on the timer passed in, which
			// is the newly created c2Timer.
			File file = new File("/extdata/work/show/AutoOnOff.ini");
			if(file.exists()){
				try {
					BufferedReader bufferedReader = null;
					bufferedReader = new BufferedReader(new FileReader(file));
					String str = null;
					str = bufferedReader.readLine();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
							"HH:mm:ss", Locale.CHINA);
					bufferedReader.close();
					/** 实例化一个(SimpleDateFormat)类simpleDateFormat，解析时间使用 */
					try {
						simpleDateFormat.parse(str);
						Calendar cal = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
						Date today = new Date();
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
						String time1 = sdf1.format(today) +" "+str;
						Date date = new Date();
						// Same rollover as in run: a reboot time that has already passed today is
						// moved to tomorrow.
						if(!date.before(sdf.parse(time1))) {
							cal.setTime(sdf.parse(time1));
							cal.add(Calendar.DATE, 1);
							time1 = sdf.format(cal.getTime());
						}
						TimerTask timerTask = new TimerTask() {
							@Override
							public void run() {
								showNotification(shineApp,1,R.drawable.ic_launcher,"系统定时清理中，感谢配合~！" ,"系统定时清理中，感谢配合~！");
								SystemClock.sleep(10000);
								//判断是否是海信套板的系统
								if(!"no_system".contains("haixin")){
									SystemManager systemManager = new SystemManager();
									systemManager.RootCommand("reboot");
								}
							}	
						};
						Date clearTime = sdf.parse(time1);
						timerDest.schedule(timerTask, clearTime);
					} catch (Exception e) {
						
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns true for an empty list as well, since no entry breaks the rule.
	 */
	private boolean judgeAll00Control(ArrayList<SegmentXml> c2ControlLists){
		for(SegmentXml segmentXml:c2ControlLists){
			if(segmentXml.openTime.equals("00:00") && segmentXml.closeTime.equals("00:00")){
			}else{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns false for an empty list, and true as soon as one entry is not exactly
	 * "00:00"–"23:59".
	 */
	private boolean judgeNeedControl(ArrayList<SegmentXml> c2ControlLists){
		int size = c2ControlLists.size();
		for(SegmentXml segmentXml:c2ControlLists){
			if(segmentXml.openTime.equals("00:00") && segmentXml.closeTime.equals("23:59")){
			}else{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Result of the chain walks: index is the segment reached, time its "HH:mm" close or open
	 * time, num its day offset from today, and nextWeekFlag whether the walk wrapped past the end
	 * of the list.
	 */
	private class C2State{
		int index;
		String time;
		int num;
		boolean nextWeekFlag;
		@Override
		public String toString() {
			return "C2State [index=" + index + ", time=" + time + ", num="
					+ num + ", nextWeekFlag=" + nextWeekFlag + "]";
		}
	}
	
	
	/**
	 * Follows segments that run into each other across midnight (one closes at "23:59", the next
	 * opens at "00:00" the following day) and returns the close time of the last one in the chain.
	 */
	private C2State getNextCloseSegXml(ArrayList<SegmentXml> c2ControlLists,SegmentXml segmentXml,int index,int cur,int num,boolean nextWeekFlagSource){
		int size = c2ControlLists.size();
		SegmentXml nextSeg;
		int nextdayNum;
		boolean nextWeekFlag = nextWeekFlagSource;
		// At the end of the list a weekly schedule wraps to entry 0; a dated entry instead stays
		// on the last entry. Either way, offsets are now counted into next week.
		if(c2ControlLists.size()==index+1){
			if(segmentXml.startDate==null &&segmentXml.stopDate==null){
    			index = -1;
    		}else{
    			index = size-2;
    		}
			nextWeekFlag  = true;
		}
		nextSeg = c2ControlLists.get(index+1);
		
		// A negative offset means a weekday later in the cycle, so 7 is added; an offset of 0
		// means next week only after a wrap.
		nextdayNum = Integer.parseInt(nextSeg.day)-cur;
		if(nextdayNum<0){
			nextdayNum +=7;
		}else if(nextdayNum==0){
			if(nextWeekFlag){
				nextdayNum +=7;
			}
		}
		// Example: cur 3, a Wednesday segment ending "23:59" with num 0, and a Thursday segment
		// starting "00:00" gives nextdayNum 1 == 0 + 1, so the walk continues into Thursday.
		if(nextdayNum == num+1 && segmentXml.closeTime.equals("23:59") && nextSeg.openTime.equals("00:00")){
			return getNextCloseSegXml(c2ControlLists,nextSeg,index+1,cur,nextdayNum,nextWeekFlag);
		}else{
			C2State c2State = new C2State();
			c2State.index = index;
			c2State.num = num;
			c2State.time = segmentXml.closeTime;
			c2State.nextWeekFlag = nextWeekFlag;
			return c2State;
		}
	}
	
	/**
	 * Finds the open time of the segment after index, wrapping to entry 0 and marking the next
	 * week; only num and time are set in the result.
	 */
	private C2State getNextOpenSegXml(ArrayList<SegmentXml> c2ControlLists,int index,int cur,boolean nextWeekFlagSource){
		
		if(c2ControlLists.size()==index+1){
			index = -1;
		}
		boolean nextWeekFlag = nextWeekFlagSource;
		if(index==-1){
			nextWeekFlag  = true;
		}
		SegmentXml segSecond = c2ControlLists.get(index+1);
		// An offset of 0 or less is pushed a week ahead only after a wrap; a negative value can
		// remain, and callers add 7 to it.
		int nextdayNum = Integer.parseInt(segSecond.day)-cur;
		if(nextdayNum<=0){
			if(nextWeekFlag){
				nextdayNum +=7;
			}
		}
		// A segment that closes at "00:00" has no usable window, so the walk skips to the next
		// one.
		if(segSecond.closeTime.equals("00:00")){
			Log.i("info", "this 这一行现在不会出现了！");
			return getNextOpenSegXml(c2ControlLists,index+1,cur,nextWeekFlag);
		}
		if(nextdayNum<0){
			Log.i("info", "error,nextdayNum"+nextdayNum);
		}
		C2State c2State = new C2State();
		c2State.num = nextdayNum;
		c2State.time = segSecond.openTime;
		Log.i("info", index+"c2State："+c2State);
		return c2State;
	}
	
	/**
	 * Looks for the window that contains the current time, placing each entry's weekday in the
	 * current week, and returns {close, next open} as full date-time strings, or null when no
	 * window contains now.
	 */
	private String[] getIntervalColseAndOpenTime(
			SimpleDateFormat dateFormat, Calendar c, int cur, ArrayList<SegmentXml> c2ControlLists) {
		int size = c2ControlLists.size();
		// 看这个是否合法
		SegmentXml ep;
		for (int i = 0; i < size; i++) {
			ep = c2ControlLists.get(i);
			// The offset may be negative; for example, with cur 3, Monday (1) gives -2, which is
			// this week's Monday.
			int num = Integer.parseInt(ep.day);
			int nextdayNum = num - cur;
			c.setTime(new Date());
			c.add(Calendar.DATE, nextdayNum);
			String today = dateFormat.format(c.getTime());
			String startTime = ep.openTime;
			String endTime = ep.closeTime;
			startTime = today + startTime + ":00";
			endTime = today + endTime + ":00";
			
			if(JudgePlayUtil.getInstance().judgeDateTimeDuring(startTime, endTime)){
				int index = i;
				// The last entry's successor is entry 0.
				if(size == index+1){
		    		index = -1;
		    	}
				//和下面的相关的数据定义
				SegmentXml second = c2ControlLists.get(index + 1);
				int secondNum = Integer.parseInt(second.day) - cur;
				int secondNextdayNum;
				boolean nextWeekFlag = false;
		    	// A successor on an earlier weekday belongs to next week, so 7 is added and the
		    	// flag set; for example, cur 6 and successor day 0 gives offset 1.
		    	if(secondNum<0){
		    		secondNextdayNum = secondNum+7;
		    		nextWeekFlag = true;
		    	}else{
		    		secondNextdayNum = secondNum;
		    	}
		    	boolean specifiCase = false;
		    	// The current window ends at "23:59" and the next starts at "00:00" the next day,
		    	// so the device must stay on through both; the close moment moves to the end of
		    	// the chain.
		    	if(endTime.equals(today + "23:59:00") && second.openTime.equals("00:00") && secondNextdayNum==1){
		    		specifiCase = true;
		    	}
		    	
		    	if(specifiCase){
		    		C2State c2State = getNextCloseSegXml(c2ControlLists,second,index+1,cur,secondNextdayNum,nextWeekFlag);
					c.setTime(new Date());
			    	c.add(Calendar.DATE, c2State.num);
			    	String endTime2 = dateFormat.format(c.getTime())
			    			+ c2State.time + ":00";
			    	// The open moment is the first window after the end of the chain, not after
			    	// the current one.
			    	c2State = getNextOpenSegXml(c2ControlLists,c2State.index,cur,c2State.nextWeekFlag);
			    	if(c2State.num<0){
			    		c2State.num = c2State.num+7;
			    	}
			    	c.setTime(new Date());
			    	c.add(Calendar.DATE, c2State.num);
			    	String startTime2 = dateFormat.format(c.getTime())
			    			+ c2State.time + ":00";
					return new String[]{endTime2,startTime2};
				}else{
					// Example: windows Monday 08:00–22:00 and Tuesday 08:00–22:00, and now Monday
					// 10:00 (cur 1). Tuesday's offset is 1, so the result is {Monday 22:00:00,
					// Tuesday 08:00:00}.
					C2State c2State = getNextOpenSegXml(c2ControlLists,i,cur,false);
			    	if(c2State.num<0){
			    		c2State.num = c2State.num+7;
			    	}
			    	c.setTime(new Date());
			    	c.add(Calendar.DATE, c2State.num);
			    	String startTime2 = dateFormat.format(c.getTime())
			    			+ c2State.time + ":00";
					return new String[]{endTime,startTime2};
				}
			}
		}
		return null;
	}	
	
	
	
	
	private void resetIntervalvolumeControl(ArrayList<SegmentXml> volumeControlLists) {
		MstarTimerAdjust.getInstence().adjustIntervalVolumeTimer(volumeControlLists);
		
	}
	
	private void resetIntervalftpControl(ArrayList<SegmentXml> ftpControlLists) {
		MstarTimerAdjust.getInstence().adjustIntervalFtpTimer(ftpControlLists);
	}
	
	/**
	 * 判断当前时间是不是在这个段内
	 * */
	private boolean isInTime(Long currentTime,String startDate,String endDate){
		// An entry with no date range counts as always active.
		if(startDate == null || endDate == null){
			return true;
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// The range covers whole days in GMT+8: from the start day at 00:00:00 to the stop day at
		// 23:59:59, both inclusive.
		startDate = startDate+" 00:00:00";
		endDate = endDate+" 23:59:59";
		try {
			Date startTime=dateFormat.parse(startDate);
			Date endTime = dateFormat.parse(endDate);
			if(currentTime >= startTime.getTime() && currentTime <= endTime.getTime()){
				return true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A date that cannot be parsed makes the entry count as inactive.
		return false;
	}

	/**
	 * 按日期期间的分支设置定时关机和开机
	 * */
	public void judgeSegXmlsDuringInDays(Timer timerDest,ArrayList<SegmentXml> c2ControlLists) throws ParseException{
		// Date-range mode: entries carry startDate and stopDate periods, and within a period they
		// work like the weekly entries.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		c.setTime(new Date());
		
		ArrayList<SegmentXml> firstSegmentXmls = new ArrayList<SegmentXml>();
		/**
		 * 当前时间在哪个分支
		 * */
		int index = -1;
		// Collects every entry whose period contains now; index ends at the last of them, which
		// marks the end of the current period in the list.
		for(int i = 0;i<c2ControlLists.size();i++){
			if(isInTime(c.getTime().getTime(),c2ControlLists.get(i).startDate,c2ControlLists.get(i).stopDate)){
				firstSegmentXmls.add(c2ControlLists.get(i));
				index = i;
			}
		}
		ArrayList<SegmentXml> nextSegmentXmls = new ArrayList<SegmentXml>();
		String startDate = "";
		String stopDate = "";
		// The next period is taken from the entry right after the current period's last entry, so
		// entries must be grouped by period and in date order; when the current entry is last,
		// both dates stay "" and no next period is found.
		if(index!=-1 && index<c2ControlLists.size()-1){//在某个分支且不是最后一个
			startDate = c2ControlLists.get(index+1).startDate;
			stopDate = c2ControlLists.get(index+1).stopDate;
		}else if(index==-1){//不在任何分支里面
			//找到下个分支的的
			for(int i = 0;i<c2ControlLists.size();i++){
				// Outside any period, the first entry in list order that starts after now gives
				// the next period.
				Date date = dateFormat.parse(c2ControlLists.get(i).startDate+" ");
				if(c.getTime().getTime() < date.getTime()){
					startDate = c2ControlLists.get(i).startDate;
					stopDate = c2ControlLists.get(i).stopDate;
					break;
				}
			}
		}
		
		// Scans from the current period onward and keeps every entry whose dates exactly match the
		// next period.
		for(int i = index!=-1?index:0;i<c2ControlLists.size();i++){
			if(c2ControlLists.get(i).startDate.equals(startDate) && c2ControlLists.get(i).stopDate.equals(stopDate)){
				nextSegmentXmls.add(c2ControlLists.get(i));
			}
		}
		
		try {
			// getEndTime may move c (by 30 seconds or to another day) before getOpenTime reads it,
			// so the order of these two calls affects the open time.
			final String closeTime2 = getEndTime(firstSegmentXmls, c, nextSegmentXmls);
			final String openTime2 = getOpenTime(firstSegmentXmls, c, nextSegmentXmls);
			
			// An empty open time means no later wake-up could be found, and then nothing is
			// scheduled.
			if(!"".equals(closeTime2) && !"".equals(openTime2)){
				GLog.info("close Time:" + closeTime2 + ",open Time:"
						+ openTime2);

				if (!"no_system".equals("no_system")) {
					if (!"no_system".equals("haixin")
							&& !"no_system"
									.equals("haixin55")
							&& !"no_system"
									.equals("m3288")) {
						int ret = new TimingBootUtils().setRtcTime(openTime2);
						if (ret != 0) {
							GLog.info("设置开机时间异常 " + openTime2 + " result:"
									+ ret);
						} else {
							GLog.info("设置开机时间 " + openTime2);
						}
					}
				}
				// At the close moment the task passes the open moment to setC2Control, as in
				// weekly mode.
				TimerTask timerTaskOpen = new TimerTask() {
					@Override
					public void run() {
						BroadUtil.getInstance().setC2Control(openTime2);
					}
				};
				Date times1;
				times1 = dateFormat2.parse(closeTime2);
				timerDest.schedule(timerTaskOpen, times1);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据当前期间和下一期间的分支计算关机时间
	 * */
	private String getEndTime(ArrayList<SegmentXml> segmentXmls,Calendar c,ArrayList<SegmentXml> nextSegmentXmls)
			throws ParseException{
		// Works out the next close moment from the current period's entries, falling back to the
		// next period when the current one has no control.
		GLog.info("segmentXmls:"+segmentXmls.size()+"nextSegmentXmls:"+nextSegmentXmls.size());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// 首先查看有没有全部多为00:00的能降为不控制,如果有一个就直接返回
		if (segmentXmls.size() > 0 && judgeAll00Control(segmentXmls)) {
			//没有间隔很短的要关闭了就再等等  秒
			c.add(Calendar.SECOND, 30);
			// All windows are "00:00"–"00:00", so there is nothing to play; the device closes 30
			// seconds from now.
			String ruturnTime1 = dateFormat2.format(c.getTime());
			GLog.info("ruturnTime1:"+ruturnTime1);
			return ruturnTime1;
		}
		
		//不用控制还有下一个时间，那就是下一个期间开始前一天的最后一秒
		if (segmentXmls.size() > 0 && !judgeNeedControl(segmentXmls)
				&& nextSegmentXmls.size() > 0) {// 第一个不需要控制了，也还存在后一个期间的
			// The current period is all full days, so the device stays on until 23:59:59 on the
			// day before the next period starts.
			c.setTime(dateFormat.parse(nextSegmentXmls.get(0).startDate + " "));
			c.add(Calendar.DAY_OF_WEEK, -1);
			String ruturnTime2 = dateFormat.format(c.getTime())+"23:59:59";
			GLog.info("ruturnTime2:"+ruturnTime2);
			return ruturnTime2;
		}
		
		//存在需要控制的segmentXmls,首先先看第一个的关闭时间
		int cur = c.get(Calendar.DAY_OF_WEEK)-1;
		
		// Looks for today's entry whose close time is still ahead; the first such entry in list
		// order is used.
		int index = -1;
		for(int k =0;k<segmentXmls.size();k++){
			if(cur==Integer.parseInt(segmentXmls.get(k).day)){
				if(c.getTime().getTime() < dateFormat2.parse(dateFormat.format(c.getTime())+segmentXmls.get(k).closeTime+":00").getTime()){
					index = k;
					break;
				}
			}
		}
		String ruturnTime3;
		// Today's window has not opened yet, so the device closes in 30 seconds and waits for the
		// open time.
		if(index!=-1){
			ruturnTime3 = dateFormat.format(c.getTime())+segmentXmls.get(index).closeTime+":00";
			String todayOpen = dateFormat.format(c.getTime())+segmentXmls.get(index).openTime+":00";
			if(c.getTime().getTime() < dateFormat2.parse(todayOpen).getTime()){
				//还没到当天的开始时间，30秒后关机
				c.add(Calendar.SECOND, 30);
				return dateFormat2.format(c.getTime());
			}
		}else{
			//根据当前时间没有找到当天的分支，30秒后关机
			c.add(Calendar.SECOND, 30);
			// No window is still open today, so the device closes 30 seconds from now.
			ruturnTime3 = dateFormat2.format(c.getTime());
		}
		
		// With no current period, the device stays on until the end of the day before the next
		// period starts, overriding the 30-second value.
		if(segmentXmls.size()==0 && nextSegmentXmls.size()>0){
			c.setTime(dateFormat.parse(nextSegmentXmls.get(0).startDate + " "));
			c.add(Calendar.DAY_OF_WEEK, -1);
			ruturnTime3 = dateFormat.format(c.getTime())+"23:59:59";
		}
		
		// No period applies now or later, so there is no close moment.
		if(segmentXmls.size()==0 && nextSegmentXmls.size()==0){
			//没有关闭的时间
			ruturnTime3 =null;
			return ruturnTime3;
		}
		return ruturnTime3;
	}
	
	/**
	 * 根据当前期间和下一期间的分支计算开机时间
	 * */
	private String getOpenTime(ArrayList<SegmentXml> segmentXmls,Calendar c,ArrayList<SegmentXml> nextSegmentXmls) throws ParseException{
		// Works out the wake-up moment after the close computed by getEndTime, using the same
		// current and next period lists.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// 首先查看有没有全部多为00:00的能降为不控制,如果有一个就直接返回
		if (segmentXmls.size() > 0 && judgeAll00Control(segmentXmls)) {
			// An all-"00:00" period opens again at 00:00:00 on the day after its stop date.
			c.setTime(dateFormat.parse(segmentXmls.get(0).stopDate + " "));
			c.add(Calendar.DAY_OF_WEEK, 1);
			return dateFormat2.format(c.getTime());
		}

		// 不用控制还有下一个时间，那时间就是下一个期间的第一个时间
		if (segmentXmls.size() > 0 && !judgeNeedControl(segmentXmls)
				&& nextSegmentXmls.size() > 0 && nextSegmentXmls.size() > 0) {
			// 第一个不需要控制了，也还存在后一个期间的
			c.setTime(dateFormat.parse(nextSegmentXmls.get(0).startDate + " "));
			// A full-day period with a following period opens at 00:00:00 on the next period's
			// start date.
			return dateFormat2.format(c.getTime());
		}

		// 存在需要控制的segmentXmls
		int cur = c.get(Calendar.DAY_OF_WEEK) - 1;

		// index2 keeps today's entry, nextindex the nearest entry still ahead, mindiffday the
		// smallest weekday number not before today (8 means none yet), and maxday the largest
		// weekday number in the list.
		int index = -1;
		int index2 = -1;
		int nextindex = -1;
		int maxday = -1;
		// -1只用来控制为空的判断
		int mindiffday = 8;
		// Once today's entry sets mindiffday to cur, later weekdays no longer qualify, so index
		// falls back to today's entry when its close time has passed.
		for (int k = 0; k < segmentXmls.size(); k++) {
			if (Integer.parseInt(segmentXmls.get(k).day) >= cur) {
				if (mindiffday > Integer.parseInt(segmentXmls.get(k).day)) {
					// 找小于8的分支
					if (Integer.parseInt(segmentXmls.get(k).day) == cur) {
						// 看时间

						if (c.getTime().getTime() <= dateFormat2.parse(dateFormat.format(c.getTime()) + segmentXmls.get(k).closeTime + ":00").getTime()) {
							Integer.parseInt(segmentXmls.get(k).day);
							nextindex = k;
						}
						mindiffday = Integer.parseInt(segmentXmls.get(k).day);
						index2 = k;
					} else if (Integer.parseInt(segmentXmls.get(k).day) > cur) {
						// 不在当天
						mindiffday = Integer.parseInt(segmentXmls.get(k).day);
						nextindex = k;
					}
				}
			}
			// maxday stays -1 only for an empty list.
			if (maxday <= Integer.parseInt(segmentXmls.get(k).day)) {
				maxday = Integer.parseInt(segmentXmls.get(k).day);
			}
		}

		// Today's entry is used only when no entry ahead was found.
		if (index2 != -1 && nextindex == -1) {
			index = index2;
		} else {
			index = nextindex;
		}

		// Every entry falls before today in the week, so the device opens on entry 0's weekday
		// next week, if that day is still inside the period.
		if (index == -1) {
			// 没有当天及以后的分支，看有没有小于当天的分支
			if (maxday < cur && maxday != -1) {
				// Example: cur 5 and entry 0 on day 1 gives 1 - 5 + 7 = 3, which is Monday.
				int k=0;
				int segDay = Integer.parseInt(segmentXmls.get(k).day);
				int diff = segDay - cur;
				if (diff < 0) {
					diff += 7;
				}
				c.add(Calendar.DAY_OF_WEEK, diff);
				if (isInTime(c.getTime().getTime(),segmentXmls.get(k).startDate, segmentXmls.get(k).stopDate)) {
					return dateFormat.format(c.getTime())+" " + segmentXmls.get(k).openTime + ":00";
				}
			}
		} else {
			// index now points to today's entry or to the nearest upcoming one.
			GLog.info("index:" + index + "==" + cur + "=="
					+ Integer.parseInt(segmentXmls.get(index).day));
			// 当天的分支还没到开始时间
			if (cur == Integer.parseInt(segmentXmls.get(index).day)
					&& c.getTime().getTime() < dateFormat2.parse(
						dateFormat.format(c.getTime())
								+ segmentXmls.get(index).openTime + ":00")
						.getTime()) {
				// Today's window is still ahead, so the device opens today.
				return dateFormat.format(c.getTime())
						+ segmentXmls.get(index).openTime + ":00";
			}
			// Otherwise the device opens at the following entry's window; for example, cur 2 with
			// entries on days 2 and 4 and today's window over gives diff 2, which is Thursday,
			// checked against the period of entry 0.
			if(index<segmentXmls.size()-1){
				int segDay = Integer.parseInt(segmentXmls.get(index+1).day);
				int diff = segDay - cur;
				if(diff<0){
					diff += 7;
				}
				c.add(Calendar.DAY_OF_WEEK, diff);
				if(isInTime(c.getTime().getTime(),segmentXmls.get(0).startDate,segmentXmls.get(0).stopDate)){
					return dateFormat.format(c.getTime())+" "+segmentXmls.get(index+1).openTime+":00";
				}
			}else if(index==segmentXmls.size()-1){
				// The last entry wraps to entry 0 of the following week.
				int segDay = Integer.parseInt(segmentXmls.get(0).day);
				int diff = segDay - cur;
				if(diff<0){
					diff += 7;
				}
				c.add(Calendar.DAY_OF_WEEK, diff);
				if(isInTime(c.getTime().getTime(),segmentXmls.get(0).startDate,segmentXmls.get(0).stopDate)){
					return dateFormat.format(c.getTime())+" "+segmentXmls.get(0).openTime+":00";
				}
			}
			// Final weekly guess: the same weekday one week from now, if still inside the period.
			c.setTime(new Date());
			c.add(Calendar.DAY_OF_WEEK, 7);
			if(isInTime(c.getTime().getTime(),segmentXmls.get(0).startDate,segmentXmls.get(0).stopDate)){
				return dateFormat.format(c.getTime())+" "+segmentXmls.get(index).openTime+":00";
			}
			//那就是期间内没有播放区间了，用下面的一下期间
		}

		// No window is left inside the current period, so the device opens at 00:00:00 on the day
		// after its stop date.
		if (segmentXmls.size() > 0) {
			c.setTime(dateFormat.parse(segmentXmls.get(0).stopDate + " "));
			c.add(Calendar.DAY_OF_WEEK, 1);
			String ruturnTime3 = dateFormat2.format(c.getTime());
			return ruturnTime3;
		}

		// With no current period, the device opens 2 minutes after midnight on the next period's
		// start date.
		if (segmentXmls.size() == 0 && nextSegmentXmls.size() > 0) {
			c.setTime(dateFormat.parse(nextSegmentXmls.get(0).startDate + " "));
			c.add(Calendar.MINUTE, 2);
			String ruturnTime3 = dateFormat2.format(c.getTime());
			return ruturnTime3;
		}

		// An empty string tells the caller that no wake-up time exists, and then nothing is
		// scheduled.
		return "";
	}
	
	/**
	 * 显示Notification
	 * */
    public static void showNotification(Context context, int id,int resId, String title,String text) {
       	GLog.info("showNotification entry.");
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling the same id first means a repeated call replaces the earlier notification
        // instead of adding a second one.
        notificationManager.cancel(id);
		// The notification clears itself when the user taps it.
		notification = new Notification.Builder(context).setAutoCancel(true).setContentTitle(title)
				.setContentText(text).setSmallIcon(R.drawable.ic_launcher)
				.setWhen(System.currentTimeMillis()).build();
        notificationManager.notify(id, notification);
    }
	
}
