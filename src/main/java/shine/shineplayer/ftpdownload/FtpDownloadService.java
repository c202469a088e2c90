/*
 * Intent service that runs one FTP download task per intent. onHandleIntent passes the task id to
 * ftpMethod0, which loads the task and checks two windows: the weekly download segments
 * (ftpDuring) and the task's own start/stop times (judgeFtpDownState). When the task is too early,
 * a Timer running MyTask is kept in the static dlmap under the task id; MyTask restarts the
 * service for that task later. When downloading is allowed, mediaTaskFtpDown waits on the static
 * ftpAlreadyCloseFlag so only one download runs, then calls FtpDownLoad and saves the task XML on
 * success. The service is stopped after each task, or BroadUtil's handler is messaged when
 * onDestroy already ran. SocketServerService.taskId and taskTimestamp are set during a download
 * and cleared in onDestroy.
 */
package shine.shineplayer.ftpdownload;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;

import cn.alrilin.curl.FtpDownLoad;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.SegmentXml;
import shine.shineplayer.server.MstarTimerAdjust;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.XmlFileUtils;

public class FtpDownloadService extends FtpIntentService{

    /**
     * Maps a task id to its pending start Timer and the dl_start it was scheduled for, so a
     * repeated intent only reschedules when dl_start changed.
     */
    public static HashMap<String,dlInfo> dlmap = new HashMap<>();
	/**
	 * Set true before a download and after most failures; set false only when the download returns
	 * state 23.
	 */
	public static boolean downFlg = false;
	/**
	 * True when no download holds the FTP client; read and written from several threads, hence
	 * volatile.
	 */
	public static volatile boolean ftpAlreadyCloseFlag = true;
	public static final String INTENT_EXTRA_FOR_FTP_TASKID = "taskid";
	/** Set by onDestroy: a task still running then moves the download queue on itself. */
	private volatile boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        setIntentRedelivery(false);
        // Cleared again on an io thread from onDestroy.
        BroadUtil.downLoadService = true;

    }
    @Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("info","FtpDownloadService.onStart()");
	}

    public FtpDownloadService() {
        super("FtpDownloadService");
    }
    @SuppressLint("CheckResult")
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Stopping FtpDownLoad and clearing the shared task ids runs on an RxJava io thread, not
        // on the thread calling onDestroy.
        Flowable.just("").observeOn(Schedulers.io()).subscribe(s-> {
            FtpDownLoad.cancelTimer();
            //停止ftp下载任务
            FtpDownLoad.getInstance().stopFtp();
            SocketServerService.taskId = null;
			SocketServerService.taskTimestamp = null;
            BroadUtil.downLoadService = false;
        }, Throwable::printStackTrace);
        if(BroadUtil.getInstance() != null){
            // Message 0 after 500 ms moves the download queue on.
            BroadUtil.getInstance().handler.sendEmptyMessageDelayed(0, 500);
        }

        stopSelf();
        Log.i("info","FtpDownloadService.onDestroy");
    }
    /**
     * 在子线程中调用.
     * @param intent 需要携带 INTENT_EXTRA_FOR_FTP_TASKID 这个key作
     *               为下载任务的id
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
		GLog.info("-------OK------");
        FtpDownLoad.getInstance(). initFtpErrMap();
        FtpDownLoad.getInstance(). ftpNeedNotifyFlag = true;
        // With no task id, no download runs; only the permission pass below is done.
        String taskId = intent.getStringExtra(INTENT_EXTRA_FOR_FTP_TASKID);
		GLog.info("2执行ftp下载,任务id:" + taskId);
		if(taskId != null)
		ftpMethod0(taskId);
		for(String wholePaths : UsbPathGetter.getWholePaths()) {
			// The path is cut just after "/boot": "/mnt/sda1/boot/data/x" gives "/mnt/sda1/boot".
			// Without "/boot/data", indexOf gives -1, so the first four characters are used.
			int rootIndex = wholePaths.indexOf("/boot/data") + 5;
			String rootPath = wholePaths.substring(0, rootIndex);
			InfoUtil.chmodFileDir(new File(rootPath));
		}
	}
	private void ftpMethod0(String taskId){
		FtpInfoUtil ftpInfoUtil = new FtpInfoUtil();
		FtpInfo downLoadSrc = ftpInfoUtil.getDownLoadSrc(taskId);
		// Null when no task is found for the id; nothing is scheduled or downloaded then.
		if(downLoadSrc == null)return;

		FtpTaskEntity ftptask = downLoadSrc.ftptask;

		int tasktype = ftptask.tasktype;
		GLog.info("下载的任务id："+taskId+",type:"+tasktype+";String:"+downLoadSrc.ftpPathLists);

		// 不在允许时段时，定时到下一个时段开始再下载
		String time = ftpDuring();
        // An empty result means segments exist but none is for today, so the task is dropped
        // without scheduling a timer.
        if(time.equals("")){
            return;
        }
		// Any value other than "true" is the next segment open time. A future time schedules a
		// retry; a time already passed falls through to the task-window check.
		if(!time.equals("true")){
        	 long l = getDateByString(time).getTime() - System.currentTimeMillis();
				 if(l>0){
                     // The first intent for a task creates its timer. Later intents replace the
                     // timer only when the task's dl_start differs from the recorded one.
                     if(dlmap.get(taskId) == null){
                         dlInfo dlInfo = new dlInfo();
                         Timer timer = new Timer();
                         timer.schedule(new MyTask(taskId,downLoadSrc.ftptask.taskTimestamp), l);
                         dlInfo.timer = timer;
                         dlInfo.dlstartTime = ftptask.dl_start;
                         dlmap.put(taskId,dlInfo);
                     }else{
                         String oldStart = dlmap.get(taskId).dlstartTime;
                         // Null-safe equality, since dl_start may be null here.
                         if(!(oldStart == null ? ftptask.dl_start == null : oldStart.equals(ftptask.dl_start))){
                             dlmap.get(taskId).timer.cancel();
                             dlmap.get(taskId).timer = new Timer();
                             dlmap.get(taskId).timer.schedule(new MyTask(taskId,downLoadSrc.ftptask.taskTimestamp), l);

                         }
                     }
                     return;
                 }
				GLog.info("getDateByString(time).getTime():"+getDateByString(time).getTime()+"--"+System.currentTimeMillis()+"--time:"+time);

			}

		// 1 means now is before the task's own dl_start. judgeFtpDownState returns 1 only when
		// both times are non-null, so dl_start is non-null in this branch.
		if (judgeFtpDownState(ftptask.dl_start, ftptask.dl_stop)==1) {
            if(dlmap.get(taskId) == null){
                dlInfo dlInfo = new dlInfo();
                Timer timer = new Timer();
                long l = getDateByString(ftptask.dl_start).getTime() - System.currentTimeMillis();
                // Delay is dl_start minus now in milliseconds, with dl_start read as GMT+8.
                timer.schedule(new MyTask(taskId,downLoadSrc.ftptask.taskTimestamp), l);
                dlInfo.timer = timer;
                dlInfo.dlstartTime = ftptask.dl_start;
                dlmap.put(taskId,dlInfo);
            }else{
                if(!ftptask.dl_start.equals(dlmap.get(taskId).dlstartTime)){
                    dlmap.get(taskId).timer.cancel();
                    dlmap.get(taskId).timer = new Timer();
                    dlmap.get(taskId).timer.schedule(new MyTask(taskId,downLoadSrc.ftptask.taskTimestamp), getDateByString(ftptask.dl_start).getTime() - System.currentTimeMillis());

                }
            }

			return;
		} else if(judgeFtpDownState(ftptask.dl_start, ftptask.dl_stop) == 0
                && dlmap.get(taskId) != null
                && ftptask.dl_start != null){
		    // Inside the window but with a changed start time, the stale timer is cancelled so it
		    // does not start the task a second time.
		    if(!ftptask.dl_start.equals(dlmap.get(taskId).dlstartTime)){
                dlmap.get(taskId).timer.cancel();
            }
        }
		// The entry is removed before downloading, so a later intent for this task schedules
		// afresh.
		if(dlmap.get(taskId) != null){
            dlmap.remove(taskId);
        }
        GLog.info("FtpDownloadService.downFlg true");
        downFlg = true;
		// Task type 3 is passed down as the VOD-media flag; every other type passes false.
		if(tasktype != 3){
			mediaTaskFtpDown(downLoadSrc,taskId,false,ftptask.name);

		}else{
            mediaTaskFtpDown(downLoadSrc,taskId,true,ftptask.name);

        }

        for(String wholePaths : UsbPathGetter.getWholePaths()) {
            int rootIndex = wholePaths.indexOf("/boot/data") + 5;
            String rootPath = wholePaths.substring(0, rootIndex);
            InfoUtil.chmodFileDir(new File(rootPath));
        }

		// The service is stopped after each task. One stopped while its task ran moved the queue
		// on then, perhaps before the task failed and queued itself again: it moves it on again.
		if (destroyed) {
			BroadUtil.getInstance().handler.sendEmptyMessageDelayed(0, 500);
		} else {
			BroadUtil.getInstance().stopFtpDownLoadService();
		}
	}


    /**
     *  多媒体任务的ftp下载，参数判断了任务是否是多媒体任务
     */
	private void mediaTaskFtpDown(final FtpInfo downLoadSrc, String taskId,boolean vodMediaTaskFlag,String name){
        ArrayList<DownloadInfo> strings = downLoadSrc.ftpPathLists;
        // Published for other components while this task downloads; onDestroy clears both fields.
        SocketServerService.taskId = taskId;
	    SocketServerService.taskTimestamp = downLoadSrc.ftptask.taskTimestamp;
		int state;
        XmlFileUtils xmlFileUtils = new XmlFileUtils();
        // Throws NumberFormatException for a non-numeric id or one above Integer.MAX_VALUE.
        int taskIdNum  = Integer.parseInt(taskId);
        // The class lock lets only one thread poll and then claim the flag. The flag is polled
        // every 500 ms until the previous download releases it.
        synchronized (FtpDownloadService.class) {
            while (!ftpAlreadyCloseFlag){
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            ftpAlreadyCloseFlag = false;
        }
        // Each test compares string literals, so the second branch, with setCurl(false), is the
        // one taken.
        if("no_system".contains("haixin")){
			state = FtpDownLoad.getInstance().setCurl(false).ftpDownload(strings, FtpDownLoad.ftp_mediaTask,name,taskId);
        }else if("no_system".equals("no_system")){
			state = FtpDownLoad.getInstance().setCurl(false).ftpDownload(strings,FtpDownLoad.ftp_mediaTask,name,taskId);
		}else if("no_system".equals("chuangwei")){
            state = FtpDownLoad.getInstance().setCurl(false).ftpDownload(strings, FtpDownLoad.ftp_mediaTask,name,taskId);
        }else{
			state = FtpDownLoad.getInstance().setCurl(true).ftpDownload(strings,FtpDownLoad.ftp_mediaTask,name,taskId);
		}
        GLog.debug("state:"+state);
        // Released once ftpDownload returns, whatever state it reports.
        ftpAlreadyCloseFlag = true;
        // State 1 is success: cleanup runs through FtpElementDeleteExecute, then the task XML is
        // saved.
        if(state == 1){
            new FtpElementDeleteExecute().doDeleteMethod();

            Log.i("info",taskId+"任务下载成功");
            // Ids from 1,000,000,000 to 1,500,000,000 (for example 1200000000) save the active XML
            // and remove the task. Other ids, such as 42, save the task XML and go on to a media
            // update.
            if (taskIdNum>999999999&&taskIdNum<=1500000000) {
            	xmlFileUtils.saveTempActiveXmlFileToLocal(taskId,downLoadSrc.ftptask.taskTimestamp);
                InfoUtil.chmodFileDir(new File(InfoUtil.localXmlDir));
               BroadUtil.getInstance().ftpRemove();
            }else {
        		xmlFileUtils.saveTempXmlFileToLocal(taskId, downLoadSrc.ftptask.taskTimestamp);
                InfoUtil.chmodFileDir(new File(InfoUtil.localXmlDir));
                chanageMediaMethod(downLoadSrc,taskId,vodMediaTaskFlag);

            }
        }else if (state == 23){
            Log.i("info",taskId+"任务下载失败");
            GLog.info("FtpDownloadService.downFlg false");
            downFlg = false;
            BroadUtil.getInstance().ftpRemove();
        }else{
            Log.i("info",taskId+"任务下载失败");
            GLog.info("FtpDownloadService.downFlg true");
            downFlg = true;
            BroadUtil.getInstance().ftpRemove();
        }
    }

    private void chanageMediaMethod(FtpInfo downLoadSrc, String taskId,boolean vodMediaTaskFlag) {

        GLog.warning("vodMediaTaskFlag:"+vodMediaTaskFlag);
			// A task listed in SocketServerService.downStop is cancelled instead of applied. Its
			// saved XML is deleted, named by ftptask.id rather than taskId.
			if(!SocketServerService.downStop.contains(taskId)){
				GLog.info("没有这个ID:"+taskId);
				BroadUtil.getInstance().updateMedia();
			}else{
				GLog.info("有ID:"+taskId);
				FtpDownLoad.cancelTimer();
				BroadUtil.getInstance().ftpRemove();
				File file = new File(InfoUtil.localXmlFileDir + downLoadSrc.ftptask.id + ".xml");
				if(file.exists()){
					file.delete();
				}
			}
    }

	/**
	 * 判断当前时间是否处于允许播放时段，播放时段不允许下载
	 * 用于时段播放判断，当其他下载时也必须判断有无时段设置
	 * @return
	 */
	private  boolean judgeFtpDuring(){

		return true;
	}
	/**
	 * Returns "true" when there are no segments or now lies inside one of today's segments.
	 * Returns "" when segments exist but none is for today. Otherwise it returns a "yyyy-MM-dd
	 * HH:mm:ss" string for the next open time.
	 */
	private String ftpDuring(){
		Calendar calendar  = Calendar.getInstance();
		calendar.setTime(new Date());
		// DAY_OF_WEEK is 1 for Sunday, so Sunday gives "0" and Saturday "6", the form compared
		// with segment.day.
		String weekDay = (calendar.get(Calendar.DAY_OF_WEEK)-1) + "";
		String time = "";

		if(MstarTimerAdjust.ftpdownSegmentXmls.size() == 0){
			time = "true";
		}
		boolean bl = false;
		for (SegmentXml segmentXml : MstarTimerAdjust.ftpdownSegmentXmls) {
			// bl is set by the previous matching segment whose close time has passed. This
			// segment's open time then becomes the candidate.
			if(bl){
				String month;
				String day;

				month = calendar.get(Calendar.MONTH) +1 + "";
				if(month.length() < 2){
					month = "0" + month;
				}
				day = calendar.get(Calendar.DAY_OF_MONTH) +1 + "";
				if(day.length() < 2){
					day = "0" + day;
				}
				time = calendar.get(Calendar.YEAR) + "-" + month + "-" + day + " " + segmentXml.openTime+":00";
				bl = false;

			}
			if (segmentXml.day.equals(weekDay)) {
				int ft = JudgePlayUtil.getInstance().judgeDuring(segmentXml.openTime, segmentXml.closeTime);
				String month = calendar.get(Calendar.MONTH)+1 + "";
				if(month.length() < 2){
					month = "0" + month;
				}
				String day = calendar.get(Calendar.DAY_OF_MONTH) + "";
				if(day.length() < 2){
					day = "0" + day;
				}

				// Today's open time is the default candidate when now is outside this segment.
				time = calendar.get(Calendar.YEAR) + "-" + month + "-" + day + " " + segmentXml.openTime+":00";
				if(ft == JudgePlayUtil.SET_TIME_DURING){

					time = "true";
					break;
				}else if(calendar.get(Calendar.HOUR_OF_DAY) > Integer.parseInt(segmentXml.closeTime.split(":")[0])){
					bl = true;
				}else if((calendar.get(Calendar.HOUR_OF_DAY) == Integer.parseInt(segmentXml.closeTime.split(":")[0]))
						&& calendar.get(Calendar.MINUTE) >= Integer.parseInt(segmentXml.closeTime.split(":")[1])) {
					// In the closing hour itself, a minute at or past the close minute counts as
					// closed, so 18:30 is already closed for "18:30".
					bl = true;
				}
			}

		}
		// 今天最后的时段已过，取列表第一个时段的次日日期
		if(bl){
			// bl still set means no later segment took the next slot. The first segment's open
			// time on the next calendar day is used, and Calendar.add handles month and year
			// rollover.
			Calendar next = Calendar.getInstance();
			next.add(Calendar.DAY_OF_MONTH, 1);
			time = new SimpleDateFormat("yyyy-MM-dd").format(next.getTime()) + " " + MstarTimerAdjust.ftpdownSegmentXmls.get(0).openTime + ":00";
		}
		return time;
	}
	/**
	 * 判断当时间是否处于允许下载时段
	 *
	 * @param start_time     ftp下载开始时间
	 * @param end_time		 ftp下载结束时间
	 * @return 1: 说明处于允许下载时间之前，   0 ： 处于允许下载时段， -1：说明下载时间已经过了
	 */
	public int judgeFtpDownState(String start_time, String end_time) {
		// A missing start or stop time is treated as inside the window (0).
		if(start_time == null || end_time == null)return 0;
		Calendar calendar  = Calendar.getInstance();
		calendar.setTime(new Date());
		Date ftp_start_time = getDateByString(start_time);
		Date current_time = calendar.getTime();
		Date ftp_stop_time = getDateByString(end_time);
		// A start or end that does not parse is neither before nor inside the window.
		if(ftp_start_time == null || ftp_stop_time == null)return -2;
		// A start exactly equal to now is not before it, so that case returns 1.
		boolean b1 = ftp_start_time.before(current_time);
		boolean b2 = ftp_stop_time.after(current_time);
		if(b1 == false)return 1;
		if(b2 == false)return -1;
		if(b1 && b2)return 0;

		return -2;
	}
	public static Date getDateByString(String dateStr) {
		// A new formatter per call, so no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss") ;
		// Strings are read as GMT+8 whatever the device time zone is; an unparseable string
		// returns null after printing the error.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Date dt = null;
		try {
			dt = sdf.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}
	/**
	 * One entry of dlmap: the dl_start a timer was scheduled for and that timer.
	 */
	public static class dlInfo{
	    public String dlstartTime;
	    public Timer timer;
    }
	/**
	 * Runs on its Timer's thread when the delay ends. It restarts the download service for the
	 * task id and timestamp, then repeats the permission pass over the data roots.
	 */
	public static class MyTask extends TimerTask {
		private String id;
		private String tamp;
		public MyTask(String id,String tamp) {
			this.id = id;
			this.tamp = tamp;
		}
		@Override
		public void run() {

		    GLog.info("下载2");
			BroadUtil.getInstance().startFtpDownLoadService(id,tamp);

				for(String wholePaths : UsbPathGetter.getWholePaths()) {
					int rootIndex = wholePaths.indexOf("/boot/data") + 5;
					String rootPath = wholePaths.substring(0, rootIndex);
					InfoUtil.chmodFileDir(new File(rootPath));
				}

		}


	}
}
