/*
 * Coordinates FTP download tasks and device power scheduling, and forwards media and
 * download-progress calls to a MediaServiceImpl. One process-wide instance comes from getInstance.
 * startFtpDownLoadService compares a requested task with the one held in
 * SocketServerService.taskId. It then either queues one of them in the static, priority-sorted
 * dlOrderList, or stops the running FtpDownloadService and starts the new task on a single-thread
 * pool. A message sent to handler calls nextFtp, which starts the head of the queue 15 seconds
 * later, and setC2Control schedules a power-on time and reboots or shuts down in the way chosen by
 * BuildConfig.ENVIRONMENT.
 */
package shine.shineplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.alrilin.timingboot.TimingBootUtils;
import com.alrilin.utilitylib.A64Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import shine.shineplayer.ftpdownload.FtpDownloadService;
import shine.shineplayer.ftpdownload.FtpInfo;
import shine.shineplayer.ftpdownload.FtpInfoUtil;
import shine.shineplayer.ftpdownload.FtpXmlUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.ManageInfoParserThread;
import shine.shineplayer.phpsync.SystemManager;
import shine.shineplayer.server.BroadReceiverImpl;
import shine.shineplayer.server.MediaServiceImpl;
import shine.shineplayer.server.SocketServerService;

public class BroadUtil {

    /**
     * Pending downloads, kept in descending numeric priority by the addOrderList overloads, with
     * equal priorities in arrival order; nextFtp always takes entries from index 0.
     */
    public static ArrayList<dlOrder> dlOrderList = new ArrayList<dlOrder>();

    /**
     * Queue entry: id is the task id, pri the priority as a numeric string read with
     * Integer.parseInt, and temp the task timestamp.
     */
    public static class dlOrder {
        public String id;
        public String pri;
        public String temp;
    }

    /**
     * While true, every downloadRunnable waits in 200 ms steps before starting FtpDownloadService.
     */
    public static boolean downLoadService = false;
    private Handler homeHandler;
    private ShineApp shineApp;
    /**
     * Created on the first start request and reused for every later start and stop; each start
     * overwrites its taskid extra, so stopService always targets the same service component.
     */
    private static Intent ftpIntent;
                /**
                 * Guards the second same-task timestamp check in startFtpDownLoadService.
                 */
                private static final Object lock = new Object();
    /**
     * Any message, whatever its what value, advances the queue through nextFtp.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            nextFtp();
        }

    };
    /**
     * Set by the first getInstance(app, handler) call.
     */
    private static BroadUtil SELF = null;
    /**
     * One worker thread, so queued downloadRunnable jobs start FtpDownloadService one at a time,
     * in submission order.
     */
    private ExecutorService threadPool = Executors.newFixedThreadPool(1);
    public MediaServiceImpl mediaBroadUtil = null;
    public BroadReceiverImpl broadReceiverUtil = null;
    public boolean needscreencutFlag = false;

    private BroadUtil(ShineApp app, Handler handler) {
        homeHandler = handler;
        shineApp = app;
    }

    /**
     * Returns without starting in these cases: taskId is null or empty, the same task with the
     * same timestamp is already current, or a needed FtpInfo cannot be found. Example: a current
     * priority of 3 against a new 5 queues the current task, stops the service and starts the new
     * one, while 5 against 5 only queues the new task.
     */
    public void startFtpDownLoadService(String taskId, String strTaskTimestamp) {
        GLog.info("0执行ftp下载,任务id:" + taskId + "," + ftpIntent);
        if (taskId == null || "".equals(taskId)) {
            return;
        }

        // 启动FtpDownLoadService
        Context context = shineApp;
        if (null == ftpIntent) {
            ftpIntent = new Intent(context, FtpDownloadService.class);
        }

        // Same task id with a timestamp: an identical timestamp means this version is already
        // current, so nothing happens; a different one stops the running service so the new
        // version can start.
        if (strTaskTimestamp != null && !"".equals(strTaskTimestamp) && taskId.equals(SocketServerService.taskId)) {
            if (strTaskTimestamp.equals(SocketServerService.taskTimestamp)) {
                return;
            } else {
                stopFtpDownLoadService();
            }
        }

        GLog.info("MediaPlayApp.taskId:" + SocketServerService.taskId + "-FtpDownloadService.downFlg:" + FtpDownloadService.downFlg);
        // A different current task that was not asked to stop competes by dl_priority, and ties
        // favour the running task.
        if (SocketServerService.taskId != null && !taskId.equals(SocketServerService.taskId) && !SocketServerService.downStop.contains(SocketServerService.taskId)) {
            // 处理当前的下载和新下载之间的优先关系
            FtpInfoUtil ftpInfoUtil = new FtpInfoUtil();
            FtpInfo ftpInfo2 = ftpInfoUtil.getDownLoadSrc(taskId);
            if (ftpInfo2 == null) {
                return;
            }
            FtpInfo ftpInfo1 = ftpInfoUtil.getDownLoadSrc(SocketServerService.taskId);
            if (ftpInfo1 == null) {
                return;
            }

            // The current task wins or ties, so the new task waits in the queue and nothing is
            // started.
            if (Integer.parseInt(ftpInfo1.ftptask.dl_priority) > Integer.parseInt(ftpInfo2.ftptask.dl_priority)) { // 当前任务优先级高
                // 将新任务放入等待列表
                addOrderList(taskId, ftpInfo2);
                return;
            } else if (Integer.parseInt(ftpInfo1.ftptask.dl_priority) == Integer.parseInt(ftpInfo2.ftptask.dl_priority)) { // 新任务优先级相等
                // 将新任务放入等待列表
                addOrderList(taskId, ftpInfo2);
                return;
            } else if (Integer.parseInt(ftpInfo1.ftptask.dl_priority) < Integer.parseInt(ftpInfo2.ftptask.dl_priority)) { // 新任务优先级高
                // 将当前任务放入等待列表并停止当前下载
                addOrderList(SocketServerService.taskId, ftpInfo1);
                // nextFtp drains the queue only while this flag is true.
                FtpDownloadService.downFlg = false;
                stopFtpDownLoadService();
            }

        } else if (SocketServerService.taskId != null && SocketServerService.downStop.contains(SocketServerService.taskId)) { // 请求下载模块暂停当前任务下载
            // The current task is listed in SocketServerService.downStop, so it is queued, the
            // service is stopped, and the new task starts below; nextFtp later drops queued ids
            // that are in downStop.
            FtpInfoUtil ftpInfoUtil = new FtpInfoUtil();
            FtpInfo ftpInfo = ftpInfoUtil.getDownLoadSrc(SocketServerService.taskId);
            // 将当前任务放入等待列表
            addOrderList(SocketServerService.taskId, ftpInfo);
            FtpDownloadService.downFlg = false;
            stopFtpDownLoadService();

        } else if (FtpDownloadService.downFlg && dlOrderList.size() > 0) {
            // 将新任务放入等待列表
            FtpInfoUtil ftpInfoUtil = new FtpInfoUtil();
            // A download is flagged as running and other tasks are waiting, so the new task joins
            // the queue instead of starting now.
            FtpInfo ftpInfo = ftpInfoUtil.getDownLoadSrc(taskId);
            addOrderList(taskId, ftpInfo);
            return;
        }

        // Repeats the same-task timestamp check under lock before taskId is overwritten.
        synchronized (lock) {
            if (strTaskTimestamp != null && !"".equals(strTaskTimestamp) && taskId.equals(SocketServerService.taskId)) {
                if (strTaskTimestamp.equals(SocketServerService.taskTimestamp)) {
                    return;
                } else {
                    stopFtpDownLoadService();
                }
            }
        }

        // Recorded before the job runs, so a later call compares against this task even while the
        // job still waits for downLoadService to clear.
        SocketServerService.taskId = taskId;
        threadPool.execute(new downloadRunnable(taskId));
    }

    /**
     * Starts FtpDownloadService for one task on the pool thread once downLoadService is false.
     */
    public class downloadRunnable implements Runnable {
        private String taskId ;
        downloadRunnable(String taskId){
            this.taskId = taskId;
        }
        @Override
        public void run() {
            GLog.info("downLoadService:" + downLoadService);
            while (downLoadService) {
                SystemClock.sleep(200);
            }
            Log.i("info",Thread.currentThread().getName()+"1执行ftp下载,任务id:" + taskId);
            // startService on a service that is already running delivers one more start request
            // carrying this task id.
            ftpIntent.putExtra("taskid", taskId);
            shineApp.startService(ftpIntent);
        }
    }

    /**
     * Does nothing until a start request has created ftpIntent.
     */
    public void stopFtpDownLoadService() {
        if (ftpIntent == null) {
            return;
        }
        shineApp.stopService(ftpIntent);

    }

    /**
     * Discards queued entries whose ids are in SocketServerService.downStop, then schedules the
     * first remaining entry to start 15 seconds later; if the queue is empty or downFlg is false,
     * it only sets downFlg to false.
     */
    public void nextFtp() {
        GLog.debug("downFlg:" + FtpDownloadService.downFlg);
        GLog.info("BroadUtil.dlOrderList:" + BroadUtil.dlOrderList.size());
        if (dlOrderList != null && dlOrderList.size() > 0 && FtpDownloadService.downFlg) {
            while (true) {
                if (BroadUtil.dlOrderList.size() == 0) {
                    return;
                }
                // A stopped task is removed and the loop checks index 0 again, until it finds a
                // startable entry or the list is empty.
                if (SocketServerService.downStop.contains(dlOrderList.get(0).id)) {
                    BroadUtil.dlOrderList.remove(0);
                } else {
                    GLog.info("15秒后开始下载:" + BroadUtil.dlOrderList.get(0).id);
                    // 拿取当前list第一个
                    handler.postDelayed(() -> {
                        // The head is read again when the timer fires, so the entry that starts is
                        // whatever is first at that moment, possibly a higher-priority one
                        // inserted during the 15 seconds.
                        if (BroadUtil.dlOrderList.size() > 0) {
                            String id = dlOrderList.get(0).id;
                            String strTaskTimestamp = dlOrderList.get(0).temp;
                            BroadUtil.dlOrderList.remove(0);
                            // 开始下载
                            GLog.debug("下载1");
                            // Starts the service directly rather than through
                            // startFtpDownLoadService, so SocketServerService.taskId is not
                            // updated here.
                            ftpIntent.putExtra("taskid", id);
                            shineApp.startService(ftpIntent);
                        }
                    }, 15000);
                    // Only one start is scheduled per call.
                    break;
                }
            }
        } else {
            GLog.info("FtpDownloadService.downFlg false");
            FtpDownloadService.downFlg = false;
        }
    }

    /**
     * Inserts before the first entry with a lower priority, so equal priorities stay in arrival
     * order; meeting an entry with the same id before that point cancels the add. Example:
     * priorities [5, 3, 1] plus a new 3 gives [5, 3, 3, 1]. A non-numeric pri throws
     * NumberFormatException.
     */
    public static void addOrderList(dlOrder temp) {
        if(dlOrderList==null||temp==null){
            return;
        }
        GLog.info("添加了strId:"+temp.id);
        if (dlOrderList.size() == 0) {
            dlOrderList.add(temp);
            return;
        }
        for (int i = 0; i < dlOrderList.size(); i++) {
            if (Integer.parseInt(temp.pri) > Integer.parseInt(dlOrderList.get(i).pri)) {

                dlOrderList.add(i, temp);
                return;
            } else {
                if (dlOrderList.get(i).id.equals(temp.id)) {
                    return;
                }
            }
        }
        dlOrderList.add(temp);
    }

    /**
     * Same ordering and duplicate rule as addOrderList(dlOrder), with the entry built from
     * ftpInfo's priority and task timestamp; a null ftpInfo is logged and dropped.
     */
    public static void addOrderList(String id, FtpInfo ftpInfo) {
        if(ftpInfo==null||dlOrderList==null){
            GLog.info("ftpInfo is null.");
            return;
        }
        if (dlOrderList.size() == 0) {
            dlOrder temp = new dlOrder();
            temp.id = id;
            temp.pri = ftpInfo.ftptask.dl_priority;
            temp.temp = ftpInfo.ftptask.taskTimestamp;
            dlOrderList.add(temp);
            return;
        }
        for (int i = 0; i < dlOrderList.size(); i++) {
            if (Integer.parseInt(ftpInfo.ftptask.dl_priority) > Integer.parseInt(dlOrderList.get(i).pri)) {
                dlOrder temp = new dlOrder();
                temp.id = id;
                temp.pri = ftpInfo.ftptask.dl_priority;
                temp.temp = ftpInfo.ftptask.taskTimestamp;
                dlOrderList.add(i, temp);
                return;
            } else {
                if (dlOrderList.get(i).id.equals(id)) {
                    return;
                }
            }
        }
        dlOrder temp = new dlOrder();
        temp.id = id;
        temp.pri = ftpInfo.ftptask.dl_priority;
        temp.temp = ftpInfo.ftptask.taskTimestamp;
        dlOrderList.add(temp);
    }

    /**
     * Stops the service only when taskId names the current task.
     */
    private void ftpServiceStop(String taskId) {
        if (taskId != null && !"".equals(taskId)) {
            if (taskId.equals(SocketServerService.taskId)) {
                stopFtpDownLoadService();
            }
        }
    }

    /**
     * Runs ManageInfoParserThread on the application's pool, not on this class's single download
     * thread.
     */
    public void startManagerControl(Handler handler, ShineApp app) {
        app.threadPool.execute(new ManageInfoParserThread(handler, app));
    }

    /**
     * Only the first call's app and handler are kept, and later arguments are ignored.
     */
    public static BroadUtil getInstance(ShineApp app, Handler handler) {
        if (SELF == null) {
            SELF = new BroadUtil(app, handler);
        }
        return SELF;
    }

    /**
     * Returns null until getInstance(app, handler) has run.
     */
    public static BroadUtil getInstance() {
        return SELF;
    }

    /**
     * Must run before updateMedia, stopMedia, stopMediaText, forceMedia and ftpComplete, which use
     * mediaBroadUtil without a null check.
     */
    public void init() {
        mediaBroadUtil = new MediaServiceImpl(homeHandler);
        mediaBroadUtil.init();
        broadReceiverUtil = new BroadReceiverImpl();
        broadReceiverUtil.init(this, shineApp);
    }

    public void unInit() {
    }

    public void screenControlEnable() {
    }

    public void screenControlDisable() {

    }

    /**
     * Sets the next power-on time from strTaskTimestamp in yyyy-MM-dd HH:mm:ss form, then powers
     * the device down by the mechanism of the build's ENVIRONMENT; for no_system nothing happens
     * after the log line.
     */
    public void setC2Control(String strTaskTimestamp) {
        Context context = shineApp;
        // In these four environments a null timestamp means reboot at once with no schedule; an
        // empty string instead falls through to the default time below.
        if (BuildConfig.ENVIRONMENT.equals("haixin") && strTaskTimestamp == null) {
            HomeActivity.myManager.reboot();
            return;
        }
        if (BuildConfig.ENVIRONMENT.equals("haixin55") && strTaskTimestamp == null) {
            try {
                HomeActivity.hotelSManager.rebootDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (BuildConfig.ENVIRONMENT.equals("chuangwei") && strTaskTimestamp == null) {
            PowerManager pManager = (PowerManager) shineApp.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            pManager.reboot("");
            return;
        }
        if (BuildConfig.ENVIRONMENT.equals("m3288") && strTaskTimestamp == null) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.reboot");
            shineApp.sendBroadcast(intent);
            return;
        }

        // Empty input gets a power-on time relative to now: 300 s on chuangwei, 180 s for
        // SMARTCLASS builds, otherwise 80 s, so 10:00:00 becomes 10:01:20.
        if (strTaskTimestamp == null || "".equals(strTaskTimestamp)) {
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(new Date());
            if (BuildConfig.ENVIRONMENT.equals("chuangwei"))
                calendar1.add(Calendar.SECOND, 300);
            else if (BuildConfig.SMARTCLASS)
                calendar1.add(Calendar.SECOND, 180);
            else
                calendar1.add(Calendar.SECOND, 80);
            Date now1 = calendar1.getTime();
            SimpleDateFormat deteform1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            strTaskTimestamp = deteform1.format(now1);

        } else if (strTaskTimestamp.equals("-1")) {
            // -1 maps to a fixed time in the past; the default branch below then raises it to two
            // minutes from now.
            strTaskTimestamp = "1900-01-01 00:00:00";
        }

        GLog.info("设置开机时间:" + strTaskTimestamp);
        // 1.海信
        if (BuildConfig.ENVIRONMENT.equals("haixin")) {
            // 取消已有定时开关机
            Intent intent = new Intent("android.intent.ClearOnOffTime");
            shineApp.sendBroadcast(intent);

            // Power-on is the parsed time and power-off is one minute from now, each as {year,
            // month 1-12, day, hour, minute}. An unparsable timestamp skips setPowerOnOff after
            // the clear broadcast has already gone out.
            Intent intentX = new Intent("android.intent.action.setpoweronoff");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            try {
                Date date = sdf.parse(strTaskTimestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int[] powerOn = new int[5];
                powerOn[0] = calendar.get(Calendar.YEAR);
                powerOn[1] = 1 + calendar.get(Calendar.MONTH);// 月份从0开始
                powerOn[2] = calendar.get(Calendar.DATE);
                powerOn[3] = calendar.get(Calendar.HOUR_OF_DAY);
                powerOn[4] = calendar.get(Calendar.MINUTE);

                int[] powerOff = new int[5];
                calendar.setTime(new Date());
                calendar.add(Calendar.MINUTE, 1);

                powerOff[0] = calendar.get(Calendar.YEAR);
                powerOff[1] = 1 + calendar.get(Calendar.MONTH);// 月份从0开始
                powerOff[2] = calendar.get(Calendar.DATE);
                powerOff[3] = calendar.get(Calendar.HOUR_OF_DAY);
                powerOff[4] = calendar.get(Calendar.MINUTE);
                GLog.info("开机时间:" + Arrays.toString(powerOn));
                HomeActivity.powerOnOffManager.setPowerOnOff(powerOn, powerOff);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else if (BuildConfig.ENVIRONMENT.equals("haixin55")) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date date = format.parse(strTaskTimestamp);
                // The reboot is posted with a delay equal to the gap between the target time and
                // now.
                shineApp.getHandler().postDelayed(() -> HomeActivity.hotelSManager.rebootDevice(), date.getTime() - System.currentTimeMillis());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The screen-close message is sent after 10 s whether or not parsing succeeded.
            shineApp.getHandler().sendEmptyMessageDelayed(HomeActivity.MSG_CLOSE_SCREEN, (long) (10 * 1000));
        } else if (BuildConfig.ENVIRONMENT.equals("chuangwei")) {
            // Without iAutoPowerOnOff no power-on time is set, but the shutdown message is still
            // sent.
            if (HomeActivity.iAutoPowerOnOff != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    Date date = sdf.parse(strTaskTimestamp);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    // Only hour and minute are used, zero-padded, so 7:05 becomes "07:05".
                    String hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
                    if (hour.length() < 2) hour = "0" + hour;
                    String minute = "" + calendar.get(Calendar.MINUTE);
                    if (minute.length() < 2) minute = "0" + minute;
                    GLog.info("创维开机时间:" + hour + ":" + minute);
                    HomeActivity.iAutoPowerOnOff.setStartUpTime(hour + ":" + minute);
                    HomeActivity.iAutoPowerOnOff.setStartUpWeekDay("1234567");  //开机周天数
                    HomeActivity.iAutoPowerOnOff.autoStartUpEnable(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            shineApp.getHandler().sendEmptyMessage(HomeActivity.MSG_SHUTDOWN);
        } else if (BuildConfig.ENVIRONMENT.equals("m3288")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                Date date = sdf.parse(strTaskTimestamp);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int[] powerOn = new int[5];
                powerOn[0] = calendar.get(Calendar.YEAR);
                powerOn[1] = 1 + calendar.get(Calendar.MONTH);// 月份从0开始
                powerOn[2] = calendar.get(Calendar.DATE);
                powerOn[3] = calendar.get(Calendar.HOUR_OF_DAY);
                powerOn[4] = calendar.get(Calendar.MINUTE);

                int[] powerOff = new int[5];
                calendar.setTime(new Date());
                calendar.add(Calendar.MINUTE, 1);

                powerOff[0] = calendar.get(Calendar.YEAR);
                powerOff[1] = 1 + calendar.get(Calendar.MONTH);// 月份从0开始
                powerOff[2] = calendar.get(Calendar.DATE);
                powerOff[3] = calendar.get(Calendar.HOUR_OF_DAY);
                powerOff[4] = calendar.get(Calendar.MINUTE);
                // Same on and off arrays as the haixin branch, sent as a broadcast with enable
                // set.
                Intent intent = new Intent();
                intent.setAction("android.intent.action.setpoweronoff");
                intent.putExtra("timeon", powerOn);
                intent.putExtra("timeoff", powerOff);
                intent.putExtra("enable", true);
                context.sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!BuildConfig.ENVIRONMENT.equals("no_system")) {
            Date date = new Date();
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                // Targets under two minutes ahead, past ones included, become now plus 120 s; if
                // parsing fails, the string goes to setRtcTime unchanged.
                Date date1 = sdf.parse(strTaskTimestamp);
                if ((date1.getTime() - date.getTime()) < (120 * 1000)) { //相差小于两分钟，开机时间加两分钟
                    date1.setTime(date.getTime() + 120 * 1000);
                    strTaskTimestamp = sdf.format(date1);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            TimingBootUtils timingBootUtils = new TimingBootUtils();

            // A nonzero result is only logged, and shutdown proceeds anyway.
            int rtcRet = timingBootUtils.setRtcTime(strTaskTimestamp);
            if (rtcRet != 0) {
                GLog.info("设置开机时间异常 " + strTaskTimestamp + " result:" + rtcRet);
            } else {
                GLog.info("设置开机时间 " + strTaskTimestamp);
            }

            SystemManager systemManager = new SystemManager();
            // Writes the system time to both RTC devices through root shell commands, then pauses
            // 2 s before closing the screen and shutting down.
            systemManager.RootCommand("busybox hwclock -f /dev/rtc0 -w");
            systemManager.RootCommand("busybox hwclock -f /dev/rtc1 -w");
            SystemClock.sleep(2 * 1000);

            A64Utility a64Utility = new A64Utility();
            a64Utility.CloseScreen();

            a64Utility.Shutdown();
        }
    }

    public void updateMedia() {
        mediaBroadUtil.replayMedia();
    }

    public void stopMedia(int playTime) {
        mediaBroadUtil.replayMedia();
    }

    //媒体更新获取系统信息
    public void setMediaSystemInfo(String playId) {
        // Null-checked, so calls made before init are ignored.
        if (mediaBroadUtil != null) {
            mediaBroadUtil.upToServerCurPlayInfo(playId);
        }
    }

    public void startMediaText() {
        if (mediaBroadUtil != null) {
            mediaBroadUtil.playMediaText();
        }
    }

    public void stopMediaText(String strMarqueeid) {
        mediaBroadUtil.stopMediaText(strMarqueeid);
    }

    public void mediaTextHeight(int height) {
        if (mediaBroadUtil != null) {
            mediaBroadUtil.setMediaTextHeight(height);
        }
    }

    public void forceMedia() {
        mediaBroadUtil.exitMediaApp();
    }

    public void ftpComplete() {
        mediaBroadUtil.completeFtpDisPlay();
    }

    public void ftpRemove() {
        if (mediaBroadUtil != null) {
            mediaBroadUtil.stopFtpDisPlay();
        }
    }

    public void ftpPersent(int total, int current, String text, int path, String date) {
        if (mediaBroadUtil != null) {
            mediaBroadUtil.updateFtpDisPlayPersent(total, current, text, path, date);
        }
    }

    /**
     * Submits every task id from FtpXmlUtil's download list to the application's pool with a null
     * timestamp. This skips the same-task timestamp checks, and the priority rules in
     * startFtpDownLoadService settle which task runs.
     */
    public void ftpDownRestart() {
        FtpXmlUtil ftpXmlUtil = new FtpXmlUtil();
        final ArrayList<String> xmlLists = ftpXmlUtil.getDownLoadList();
        Log.i("info", "获取要重新下载的任务id集合：" + xmlLists);
        if (xmlLists != null && xmlLists.size() > 0) {
            for (int i = 0; i < xmlLists.size(); i++) {
                // Final copy of i so the anonymous class can capture it.
                final int number = i;
                Log.i("info", "要重新下载的任务id：" + xmlLists.get(i));
                GLog.debug("下载5");
                shineApp.threadPool.execute(new Thread() {
                    @Override
                    public void run() {
                        BroadUtil.this.startFtpDownLoadService(xmlLists.get(number), null);
                    }
                });
            }
        }
    }
}
