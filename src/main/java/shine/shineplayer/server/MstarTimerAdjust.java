/*
 * Singleton that polls every 30 seconds on a Handler and applies weekday time windows for screen
 * on/off, system volume and FTP downloading, and also drops FTP tasks that have left their
 * windows. Each adjustInterval method stores a list of windows, raises a flag and applies the list
 * at once; each later tick re-applies every flagged kind. setHandler starts the loop, and shineApp
 * must be set before screen or volume windows are applied, because their effects go through its
 * handler or are passed to VolumeSet. The FTP window list is static, and a download window that
 * has closed stops the current task and schedules a Timer in FtpDownloadService.dlmap for the next
 * window start.
 */
package shine.shineplayer.server;

import android.os.Handler;
import android.util.Log;

import cn.alrilin.curl.FtpDownLoad;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.ShineApp;
import shine.shineplayer.ftpdownload.FtpDownloadService;
import shine.shineplayer.ftpdownload.FtpTaskEntity;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.SegmentXml;
import shine.shineplayer.phpsync.VolumeSet;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.JudgeTaskState;

public class MstarTimerAdjust {

	/**
	 * Each need_to_adjust flag is raised when its list is installed and makes every tick re-apply
	 * that list; clearing the list lowers it.
	 */
	private boolean need_to_adjust_interval_ftpdownload_timer_flag;
	private boolean need_to_adjust_interval_volume_timer_flag;
	private boolean need_to_adjust_interval_screen_timer_flag;
	/**
	 * When false, the loop is not rescheduled on a tick outside the 23:59 minute, which ends
	 * polling.
	 */
	public boolean flag = true;
	/**
	 * True until the first in-window screen check, which forces one MSG_OPEN_SCREEN even though
	 * screenEnableFlag already starts true.
	 */
	public boolean firstFlg=true;
	
	public boolean needWheatherUpdate=true;//是否需要更新天气
	/**
	 * Counts ticks; at 60, about 30 minutes at 30 s each, it resets and raises needWheatherUpdate.
	 */
	private int tickCount=0;
	
	public static ArrayList<SegmentXml> ftpdownSegmentXmls = new ArrayList<SegmentXml>();
	private ArrayList<SegmentXml>screenSegmentXmls;
	private ArrayList<SegmentXml>volumeSegmentXmls;
	private ShineApp shineApp;


	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			
			
			//工具内一直运行的方法
			tickCount++;
			if(tickCount==60){
				tickCount=0;
				needWheatherUpdate=true;
			}
			
			Date nowDate = new Date();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
			// During the 23:59 minute no window is applied, but polling goes on whatever flag
			// holds.
			if (!dateFormat.format(nowDate).equals("23:59")) {

				if (need_to_adjust_interval_volume_timer_flag) {
					setIntervalVolumeTimer();
				}
				if (need_to_adjust_interval_ftpdownload_timer_flag) {
					setIntervalFtpTimer();
				}
				if (need_to_adjust_interval_screen_timer_flag) {
					setIntervalScreenTimer();
				}
				if (need_to_adjust_ftp_task_timer_flag) {
					setFtpTaskTimer();
				}
				
			
				if (flag) {
					handler.postDelayed(runnable, 30 * 1000);// 30秒轮询一次
				} else
					return;
			}else{
				handler.postDelayed(runnable, 30 * 1000);// 30秒轮询一次
			}

		}
	};

	private static MstarTimerAdjust Mstar_Timer_Adjust = null;

	/**
	 * Created lazily on the first call.
	 */
	public static MstarTimerAdjust getInstence() {
		if (Mstar_Timer_Adjust == null) {
			Mstar_Timer_Adjust = new MstarTimerAdjust();
		}
		return Mstar_Timer_Adjust;
	}

	private MstarTimerAdjust() {

	}

	public void setShineApp(ShineApp shineApp) {
		this.shineApp = shineApp;
	}

	private Handler handler;

	/**
	 * Only the first call stores the handler and posts the runnable; later calls keep the original
	 * handler, so no second poll loop starts.
	 */
	public void setHandler(Handler handler, ShineApp shineApp) {
		if (this.handler == null) {
			this.handler = handler;
			handler.post(runnable);
		}
		if(shineApp!=null){
			
			this.shineApp = shineApp;
		}
	}

	public void adjustIntervalScreenTimer(
			ArrayList<SegmentXml> segmentXmlsArray) {
		// Clears the old state, stores the new list and applies it at once instead of waiting up
		// to 30 s for a tick.
		clearIntervalScreenTimer();
		this.screenSegmentXmls = segmentXmlsArray;
		need_to_adjust_interval_screen_timer_flag = true;
		setIntervalScreenTimer();
	}
	
	public void adjustIntervalFtpTimer(
			ArrayList<SegmentXml> segmentXmlsArray) {
		// Also resets the restart/stop latches, so the new windows can trigger a fresh restart or
		// stop.
		clearIntervalFtpdownTimer();
		MstarTimerAdjust.ftpdownSegmentXmls = segmentXmlsArray;
		need_to_adjust_interval_ftpdownload_timer_flag = true;
		setIntervalFtpTimer();
	}

	public void adjustIntervalVolumeTimer(
			ArrayList<SegmentXml> segmentXmlsArray) {

		// Unlike screen and FTP, the old volume list is not cleared first.
		this.volumeSegmentXmls = segmentXmlsArray;
		need_to_adjust_interval_volume_timer_flag = true;
		setIntervalVolumeTimer();
	}

	private HashMap<String, JudgeTaskState> timerTasksMap = new HashMap<String, JudgeTaskState>();
	private boolean need_to_adjust_task_timer_flag;

	public void adjustTaskStartTimer(String uuid, JudgeTaskState judgeTaskState) {
		// A repeated uuid replaces the earlier entry.
		timerTasksMap.put(uuid, judgeTaskState);
		need_to_adjust_task_timer_flag = true;
	}
	
	private HashMap<String, FtpTaskEntity> ftpTasksMap = new HashMap<String, FtpTaskEntity>();
	private boolean need_to_adjust_ftp_task_timer_flag;

	public void adjustFtpTaskDownloadTimer(FtpTaskEntity ftpTask) {
		// Keyed by the task id as a string; setFtpTaskTimer then prunes straight away.
		ftpTasksMap.put(String.valueOf(ftpTask.id), ftpTask);
		need_to_adjust_ftp_task_timer_flag = true;
		setFtpTaskTimer();
	}

	public void clearAllTimerTask() {
		timerTasksMap.clear();
	}

	public void clearMediaTimerByTaskId(String taskId) {
		if (taskId != null && timerTasksMap != null) {
			timerTasksMap.remove(taskId);
		}
	}

	private void clearIntervalFtpdownTimer() {
		if (ftpdownSegmentXmls != null) {
			ftpdownSegmentXmls.clear();
		}
		need_to_adjust_interval_ftpdownload_timer_flag = false;
		alreadyNotDurSetFlag=false;
		alreadyDurSetFlag=false;
	}
	
	private void clearIntervalScreenTimer() {
		if (screenSegmentXmls != null) {
			screenSegmentXmls.clear();
		}
		need_to_adjust_interval_screen_timer_flag = false;
	}

	public void clearIntervalVolumeTimer() {
		if (volumeSegmentXmls != null) {
			volumeSegmentXmls.clear();
		}
		need_to_adjust_interval_volume_timer_flag = false;
	}
	
	private boolean screenEnableFlag = true;

	private void setIntervalScreenTimer() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so this gives "0" to "6", which is
		// compared with SegmentXml.day.
		String weekOfDay = String.valueOf(calendar
				.get(Calendar.DAY_OF_WEEK) - 1);
		boolean screenduring=false;
		int size = screenSegmentXmls.size();
		for (int i = 0; i < size; i++) {
			SegmentXml tempxml = screenSegmentXmls.get(i);
			if (tempxml.day.equals(weekOfDay)) {
				int duringFlag = JudgePlayUtil.getInstance()
						.judgeDuring(tempxml.openTime, tempxml.closeTime);
				if (duringFlag == JudgePlayUtil.SET_TIME_DURING) {
					//在时间段内，如果已开屏不做处理。如果是关屏，发消息到MainActivity开屏
					if(screenEnableFlag==true&&firstFlg==false){
						screenduring=true;//在时间内，需要开屏
						break;//结束循环，不用关屏
					}
					screenduring=true;
					screenEnableFlag = true;
					firstFlg=false;


					Log.i("info", "// 在时间段内，如果已开屏不做处理。如果是关屏，发消息到MainActivity开屏");
					shineApp.getHandler().obtainMessage(HomeActivity.MSG_OPEN_SCREEN).sendToTarget();

					break;//结束循环，不用关屏
				}


				
			}
		}
		GLog.error("screenduring:"+screenduring+"-----screenEnableFlag:"+screenEnableFlag);
		// When no window for today contains now, the screen closes once; screenEnableFlag being
		// false then stops repeated close messages until a window opens it.
		if (!screenduring && screenEnableFlag) {
			screenEnableFlag = false;
			shineApp.getHandler().obtainMessage(HomeActivity.MSG_CLOSE_SCREEN).sendToTarget();
		}
	}
	
	
	private boolean alreadyDurSetFlag;
    private boolean alreadyNotDurSetFlag;
	/**
	 * Decides whether now lies in any of today's FTP windows, and builds the next window start as
	 * "yyyy-MM-dd HH:mm:00" for the restart Timer.
	 */
	private void setIntervalFtpTimer() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String weekOfDay = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK) - 1);
		boolean ftpduring=false;
		int size = ftpdownSegmentXmls.size();
		String time="";
		boolean nextDay=false;
		for (int i = 0; i < size; i++) {
			// Stops if the shared list shrank during the loop.
			if(ftpdownSegmentXmls.size() <= i) {
				return;
			}
			
			// When the previous today entry had already closed, this entry's start uses day of
			// month plus one.
			if(nextDay){
				String month=(calendar.get(Calendar.MONTH) + 1)+"";
				if(month.length()<2)
					month="0"+month;
				String day=(calendar.get(Calendar.DAY_OF_MONTH) + 1)+"";
				if(day.length()<2)
					day="0"+day;
				time= calendar.get(Calendar.YEAR)+"-"+month+"-"
					+ day+" "+ftpdownSegmentXmls.get(i).openTime+":00";
				nextDay=false;	
			}
			
			if (ftpdownSegmentXmls.get(i).day.equals(weekOfDay)) {
				int duringFlag = JudgePlayUtil.getInstance()
						.judgeDuring(ftpdownSegmentXmls.get(i).openTime, ftpdownSegmentXmls.get(i).closeTime);
				String month=(calendar.get(Calendar.MONTH) + 1)+"";
				if(month.length()<2)
					month="0"+month;
				String day=calendar.get(Calendar.DAY_OF_MONTH)+"";
				if(day.length()<2)
					day="0"+day;
				time= calendar.get(Calendar.YEAR)+"-"+month+"-"
					+ day+" "+ftpdownSegmentXmls.get(i).openTime+":00";
				// Entering a window restarts downloading once; alreadyDurSetFlag blocks repeats
				// until an out-of-window tick resets it. Otherwise, at 18:30 with closeTime
				// "18:00" the hours match and 30 >= 0, so the window counts as over.
				if (duringFlag == JudgePlayUtil.SET_TIME_DURING) {
					if(!alreadyDurSetFlag){
						alreadyDurSetFlag=true;
						alreadyNotDurSetFlag=false;
						BroadUtil.getInstance().ftpDownRestart();
					}
					ftpduring=true;
				}else if(calendar.get(Calendar.HOUR_OF_DAY) > Integer.parseInt(ftpdownSegmentXmls.get(i).closeTime.split(":")[0])
						|| (calendar.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(ftpdownSegmentXmls.get(i).closeTime.split(":")[0])
						&& calendar.get(Calendar.MINUTE) >= Integer.parseInt(ftpdownSegmentXmls.get(i).closeTime.split(":")[1]))){
					// 今天的时段已过，下一个时段取次日日期
					nextDay=true;
				}
			}
		}

		// 今天最后的时段已过，取之后最近一天在列表中的第一个时段及其日期
		for (int d = 1; d <= 7 && nextDay; d++) {
			// Checks the next seven days and takes the first entry for the nearest matching day.
			// For example, on Saturday ("6") with entries only for "1", d=2 reaches Monday.
			Calendar next = Calendar.getInstance();
			next.add(Calendar.DAY_OF_MONTH, d);
			String nextWeekDay = String.valueOf(next.get(Calendar.DAY_OF_WEEK) - 1);
			for (int j = 0; j < ftpdownSegmentXmls.size(); j++) {
				if (ftpdownSegmentXmls.get(j).day.equals(nextWeekDay)) {
					time = new SimpleDateFormat("yyyy-MM-dd").format(next.getTime()) + " " + ftpdownSegmentXmls.get(j).openTime + ":00";
					nextDay = false;
					break;
				}
			}
		}
		// An empty list counts as always in window, so downloads are not stopped here.
		if(ftpdownSegmentXmls.size()==0)
			ftpduring=true;
		GLog.info("ftpDuring:"+ftpduring);
		// Outside every window while a task is current, this runs on every tick: it stops the
		// service, cancels the transfer timer, removes the download and schedules a restart at
		// time.
		if (!ftpduring&&SocketServerService.taskId!=null) {
			alreadyNotDurSetFlag=true;
			alreadyDurSetFlag=false;
			BroadUtil.getInstance().stopFtpDownLoadService();
			FtpDownLoad.cancelTimer();
			BroadUtil.getInstance().ftpRemove();
			GLog.info("time:" + time);
			if(!"".equals(time)){
				GLog.info("FtpDownloadService.dlmap.get(SocketServerService.taskId):"+(FtpDownloadService.dlmap.get(SocketServerService.taskId)==null));
				FtpDownloadService.dlInfo info;
				if (FtpDownloadService.dlmap.get(SocketServerService.taskId) == null) {
					info = new FtpDownloadService.dlInfo();
					Timer timer = new Timer();
					// The delay is start minus now, e.g. a start of 08:00:00 at 07:59:30 gives
					// 30000 ms. time is never past: a closed last window moves to the next day.
					timer.schedule(
							new FtpDownloadService.MyTask(
									SocketServerService.taskId,
									SocketServerService.taskTimestamp),
							FtpDownloadService.getDateByString(time).getTime()
									- System.currentTimeMillis());
					info.timer = timer;
					info.dlstartTime = time;
					FtpDownloadService.dlmap.put(SocketServerService.taskId, info);
				}else{
					// Reschedules only when the computed start has changed, so repeated ticks keep
					// one Timer instead of stacking new ones.
					if(!FtpDownloadService.dlmap.get(SocketServerService.taskId).dlstartTime.equals(time)){
						FtpDownloadService.dlmap.get(SocketServerService.taskId).timer.cancel();
						FtpDownloadService.dlmap.get(
								SocketServerService.taskId).timer = new Timer();
						FtpDownloadService.dlmap.get(SocketServerService.taskId).timer
								.schedule(
										new FtpDownloadService.MyTask(
												SocketServerService.taskId,
												SocketServerService.taskTimestamp),
										FtpDownloadService.getDateByString(time).getTime()
												- System.currentTimeMillis());
					}
				}
			}
		}
	}
	
	/**
	 * For today's entries, entering a window sets its volume once and leaving it sets the system
	 * volume to 0 once, with each entry's alreadySetFlag recording which was done. Entries for
	 * other days keep their flags. A non-numeric volume makes parseInt throw.
	 */
	private void setIntervalVolumeTimer() {

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String weekOfDay = String.valueOf(calendar
				.get(Calendar.DAY_OF_WEEK) - 1);

		for (SegmentXml tempxml : volumeSegmentXmls) {
			if (tempxml.day.equals(weekOfDay)) {
				int duringFlag = JudgePlayUtil.getInstance()
						.judgeDuring(tempxml.openTime, tempxml.closeTime);

				VolumeSet finish = new VolumeSet();
				if (duringFlag == JudgePlayUtil.SET_TIME_DURING) {
					// 在时间段内，如果还未设置过，设置音量
					if (tempxml.alreadySetFlag == false) {
						int vol = Integer.parseInt(tempxml.volume);
						tempxml.alreadySetFlag = true;
						finish.resetSystemVolume(vol, shineApp);
					}
				} else {
					// 不在时间段内，如果已设置过，音量置0
					if (tempxml.alreadySetFlag) {
						finish.resetSystemVolume(0, shineApp);

						tempxml.alreadySetFlag = false;
					}
				}
			}
		}
	}

	private void setFtpTaskTimer() {
		// Passing null prunes every FTP task.
		clearFtpTaskTimerByTaskId(null);
	}

	public void clearFtpTaskTimerByTaskId(String taskId) {
		// A non-null id removes only that entry. A null id checks each task and removes the ones
		// with setDuringFlag set that are no longer inside both an FTP window and their own
		// dl_start–dl_stop range.
		if (taskId != null) {
			ftpTasksMap.remove(taskId);
		} else {
			Iterator<Map.Entry<String, FtpTaskEntity>> it = ftpTasksMap.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, FtpTaskEntity> entry = it.next();
				String uuid = entry.getKey();
				FtpTaskEntity ftpTaskEntity = entry.getValue();

				// Does not depend on the entry, so every task gets the same result.
				boolean previousDuringFlag = judgeFtpDuring(ftpdownSegmentXmls);
				int duringFlag = JudgePlayUtil.getInstance().judgeFtpDownState(
						ftpTaskEntity.dl_start, ftpTaskEntity.dl_stop);
				boolean currentDuringFlag = false;
				if (previousDuringFlag
						&& duringFlag == JudgePlayUtil.SET_TIME_DURING) {
					currentDuringFlag = true;
				} else {
					currentDuringFlag = false;
				}
				if (!currentDuringFlag && ftpTaskEntity.setDuringFlag) {

					// 已不在下载时段内，移除该任务
					ftpTaskEntity.setDuringFlag = false;

					// Removing through the iterator lets the map shrink during iteration without
					// ConcurrentModificationException.
					it.remove();
				}
			}
		}
	}

	private boolean judgeFtpDuring(ArrayList<SegmentXml> segmentXmlsArray) {
		// A null or empty list means no restriction; otherwise the result is true only when one of
		// today's entries contains now.
		if (segmentXmlsArray == null || segmentXmlsArray.size() <= 0) {
			return true;
		}

		boolean duringFlag = false;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		String weekOfDay = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK)- 1);

		for (SegmentXml tempxml : segmentXmlsArray) {
			if (tempxml.day.equals(weekOfDay)) {
				int dFlag = JudgePlayUtil.getInstance().judgeDuring(
						tempxml.openTime, tempxml.closeTime);
				if (dFlag == JudgePlayUtil.SET_TIME_DURING) {
					duringFlag = true;
					break;
				}
			}
		}

		return duringFlag;
	}


}
