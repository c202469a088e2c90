/*
 * Collects the program lists and text tasks that parser threads deliver through handler, and every
 * 10 seconds re-offers them to homeActivity.elementManager, posting MSG_PLAY when any of them
 * changed what plays. Insert, normal and rebase programs are kept in three playId-keyed maps. Text
 * tasks are checked against their time windows and compared with textXmlMaps, the set last sent
 * for display, to decide between MSG_START_TEXT and MSG_STOP_TEXT. The semaphore is also handed to
 * XmlfileParseThread, and run() and sendResult() hold it while they read the lists. Media paths
 * are looked up across the roots from UsbPathGetter; a missing file deletes the local program XML
 * and requests a new download, except that a missing resized image named like "320x240_name.png"
 * is rebuilt from its original in the background.
 */
package shine.shineplayer.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.BuildConfig;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.view.rolltext.TextPlayerThread;
import shine.shineplayer.xml.ElementXml;
import shine.shineplayer.xml.JudgePlayUtil;
import shine.shineplayer.xml.TaskXml;
import shine.shineplayer.xml.TextTaskXml;
import shine.shineplayer.xml.XmlFileUtils;
import shine.shineplayer.xml.XmlfileParseThread;

public class TaskManager implements Runnable {

    /**
     * Taken from the activity; supplies threadPool for the parser threads and scheduledThreadPool
     * for the periodic run().
     */
    private ShineApp shineApp;

    /**
     * The constructor casts the Context to this, so passing any other Context throws
     * ClassCastException.
     */
    public HomeActivity homeActivity;

    /**
     * Starts true and is set back to true every 180 ticks of run(); nothing in this class resets
     * it to false.
     */
    public boolean needWheatherUpdate = true;

    /**
     * Keyed by playId, so a second program with the same playId replaces the first. The
     * LinkedHashMap keeps arrival order, and the synchronized wrapper still needs a lock on the
     * map while iterating, which run() takes.
     */
    private Map<String, TaskXml> rebaseTaskLists = Collections
            .synchronizedMap(new LinkedHashMap<String, TaskXml>());

    /**
     * Normal programs, keyed and ordered the same way as rebaseTaskLists.
     */
    private Map<String, TaskXml> normalTaskLists = Collections.synchronizedMap(new LinkedHashMap<String, TaskXml>());

    /**
     * Insert programs, keyed and ordered the same way as rebaseTaskLists.
     */
    private Map<String, TaskXml> insertTaskLists = Collections.synchronizedMap(new LinkedHashMap<String, TaskXml>());

    /**
     * Text tasks keyed by their id, filled by MSG_ADD_TEXT and shrunk by MSG_REMOVE_TEXT.
     */
    public Map<Integer, TextTaskXml> textLists = Collections.synchronizedMap(new LinkedHashMap<Integer, TextTaskXml>());
    /**
     * The text tasks most recently sent to the display. It is a plain HashMap, so code that
     * rebuilds or compares it locks on it.
     */
    public HashMap<Integer, TextTaskXml> textXmlMaps = new HashMap<Integer, TextTaskXml>();

    // 用于解析过程中改写列表
    public Semaphore semaphore = new Semaphore(1);

    /**
     * Set by setTextTaskXmlTimer when any text task differs from textXmlMaps; reset to false
     * before each scan.
     */
    private boolean sendText = false;

    /**
     * Each of these four flags is set by the matching MSG_ADD_* message and cleared by
     * clearAllListsTimer or clearTextTaskTimer; while a flag is false, run() treats that list as
     * empty.
     */
    private boolean need_to_adjust_rebase_task_timer_flag;

    private boolean need_to_adjust_normal_task_timer_flag;

    private boolean need_to_adjust_insert_task_timer_flag;

    private boolean need_to_adjust_text_task_timer_flag;

    //***** 节目单类型 *****
    public static final int TASKXML_TAPE_NORMAL = 1;

    /**
     * These type values are compared with elementManager.curPlayTaskListsType to pick which list's
     * playback run() clears when that list has nothing to offer.
     */
    public static final int TASKXML_TAPE_SPOT = 2;

    public static final int TASKXML_TAPE_GASKET = 4;// 更换底带节目单

    //***** message command  *****
    public static final int MSG_ADD_INSERT = 1;

    /**
     * The handler below switches on these codes: the three ADD codes carry a TaskXml in obj,
     * MSG_ADD_TEXT a TextTaskXml, and MSG_REMOVE_TEXT an Integer id.
     */
    public static final int MSG_ADD_NORMAL = 2;

    public static final int MSG_ADD_REBASE = 3;

    public static final int MSG_REMOVE_ALL = 4;

    public static final int MSG_SEND_RESULT = 5;

    public static final int MSG_ADD_TEXT = 6;

    public static final int MSG_REMOVE_TEXT = 7;


    /**
     * Registers run() at a fixed rate, first after 3 seconds and then every 10 seconds, on a pool
     * thread. That is a different thread from the one handler fills the maps on, which is why the
     * maps are synchronized.
     */
    public TaskManager(Context context) {
        homeActivity = (HomeActivity) context;
        shineApp = homeActivity.shineApp;

        shineApp.scheduledThreadPool.scheduleAtFixedRate(this, 3, 10,
                TimeUnit.SECONDS);

    }

    /**
     * Starts only the program parser; text tasks are left as they are.
     */
    public void startMedia() {
        GLog.info("解析media");
        shineApp.threadPool.execute(new XmlfileParseThread(semaphore, handler));
    }

    /**
     * Starts both the program parser and the text parser; both report back through handler.
     */
    public void parseXml() {
        shineApp.threadPool.execute(new XmlfileParseThread(semaphore, handler));
        shineApp.threadPool.execute(new TextPlayerThread(handler, homeActivity));
    }

    /**
     * Starts only the text parser.
     */
    public void parseTextXml() {
        shineApp.threadPool.execute(new TextPlayerThread(handler, homeActivity));
    }

    @Override
    public void run() {
        // Counts ticks: 180 ticks at 10 seconds each is 1800 seconds, so the weather flag is
        // raised every 30 minutes.
        i++;
        if (i == 180) {//表示半小时更新一次气象显示
            i = 0;
            needWheatherUpdate = true;
        }

        // "HH:mm" is the 24-hour clock, so every tick that falls within the minute 23:59 skips all
        // list handling.
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String time = sdf.format(d);
        if (!time.equals("23:59")) {

            try {
                // Holds the permit shared with the parser for the whole tick; it is released in
                // the finally block.
                semaphore.acquire();
                // Becomes true if any setTaskXml call below returns true, meaning what plays has
                // changed.
                boolean flag = false;
                // Each list is offered only when its flag is set and it is non-empty. Otherwise,
                // if that list's type is the one now playing, the playing list is emptied; for
                // example, after MSG_REMOVE_ALL while type 2 (spot) plays, taskXmlLinkedList is
                // cleared on the next tick.
                if (need_to_adjust_insert_task_timer_flag
                        && insertTaskLists.size() > 0) {
                    // Iterating a synchronizedMap is safe only while holding the map's own lock,
                    // which keeps handler puts out until the loop ends.
                    synchronized (insertTaskLists) {
                    for (Iterator<Entry<String, TaskXml>> stringTaskXmlEntry = insertTaskLists
                            .entrySet().iterator(); stringTaskXmlEntry.hasNext(); ) {
                        Entry<String, TaskXml> taskXmlEntry = stringTaskXmlEntry
                                .next();
                        // Every entry is offered even after one returns true, so no task in the
                        // list is skipped.
                        if (homeActivity.elementManager.setTaskXml(taskXmlEntry
                                .getValue())) {
                            flag = true;
                        }
                    }
                    }
                } else if (homeActivity.elementManager.curPlayTaskListsType == TaskManager.TASKXML_TAPE_SPOT
                        && !need_to_adjust_insert_task_timer_flag) {//each time we clear
                    homeActivity.elementManager.taskXmlLinkedList.clear();
                }

                if (need_to_adjust_normal_task_timer_flag
                        && normalTaskLists.size() > 0) {
                    synchronized (normalTaskLists) {
                    for (Entry<String, TaskXml> taskXmlEntry : normalTaskLists
                            .entrySet()) {
                        if (homeActivity.elementManager.setTaskXml(taskXmlEntry
                                .getValue())) {
                            flag = true;
                        }
                    }
                    }
                } else if (homeActivity.elementManager.curPlayTaskListsType == TaskManager.TASKXML_TAPE_NORMAL
                        && !need_to_adjust_normal_task_timer_flag) {//each time we clear
                    homeActivity.elementManager.taskXmlLinkedList.clear();
                }

                if (need_to_adjust_rebase_task_timer_flag
                        && rebaseTaskLists.size() > 0) {
                    synchronized (rebaseTaskLists) {
                    for (Entry<String, TaskXml> taskXmlEntry : rebaseTaskLists
                            .entrySet()) {
                        if (homeActivity.elementManager.setTaskXml(taskXmlEntry
                                .getValue())) {
                            flag = true;
                        }
                    }
                    }
                } else if (homeActivity.elementManager.curPlayTaskListsType == TaskManager.TASKXML_TAPE_GASKET
                        && !need_to_adjust_rebase_task_timer_flag) {//each time we clear
                    homeActivity.elementManager.taskXmlLinkedList.clear();
                }

                GLog.info("changed:" + flag);
                // A single MSG_PLAY is posted for all three lists, not one per changed task.
                if (flag) {
                    homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_PLAY);
                }

                GLog.info("need_to_adjust_text_task_timer_flag:" + need_to_adjust_text_task_timer_flag + "-----textLists:" + textLists.size());
                // Locking textXmlMaps keeps MSG_REMOVE_TEXT from rebuilding the snapshot while
                // this comparison runs.
                synchronized (textXmlMaps) {
                if (need_to_adjust_text_task_timer_flag && textLists.size() > 0) {
                    sendText = false;
                    ArrayList<TextTaskXml> textTaskXmls = new ArrayList<TextTaskXml>();
                    synchronized (textLists) {
                    for (Entry<Integer, TextTaskXml> textTaskXmlEntry : textLists
                            .entrySet()) {
                        // True means the task is inside its time window; changes against the
                        // snapshot are recorded in sendText as a side effect.
                        boolean state = setTextTaskXmlTimer(textTaskXmlEntry.getValue());
                        if (state) {
                            textTaskXmls.add(textTaskXmlEntry.getValue());
                        }
                    }
                    }

                    GLog.info("sendText:" + sendText + "=====" + textXmlMaps.size() + "===" + textTaskXmls.size());
                    // The size test catches ids that were removed from textLists altogether, which
                    // the scan never visits. For example, with a snapshot of {1,2,3} and textLists
                    // {1,2} unchanged, sendText stays false but 3 > 2 forces a resend.
                    if (sendText || textXmlMaps.size() > textTaskXmls.size()) {
                        // The snapshot is rebuilt from the tasks active now, so the next tick
                        // compares against exactly what was sent.
                        textXmlMaps.clear();
                        if (textTaskXmls.size() > 0) {
                            for (TextTaskXml textTaskXml : textTaskXmls) {
                                textXmlMaps.put(textTaskXml.id, textTaskXml);
                            }
                            // SMARTCLASS builds send the active tasks as they are; other builds
                            // first combine them through mergeTextLists.
                            if (BuildConfig.SMARTCLASS) {
                                homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_START_TEXT, textTaskXmls).sendToTarget();
                            } else {
                                ArrayList<TextTaskXml> mergeTextXmls = homeActivity.elementManager.mergeTextLists(textTaskXmls);
                                homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_START_TEXT, mergeTextXmls).sendToTarget();
                            }

                        } else if (textTaskXmls.size() == 0) {
                            // Nothing is inside its window any more, so the text display is
                            // stopped.
                            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_STOP_TEXT);
                        }
                    }
                }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                semaphore.release();
            }
        }

    }

    /**
     * Only the three program lists are reset; text tasks are untouched. On the next tick the
     * cleared flags make run() empty the playing list of whichever type is current.
     */
    public void clearAllListsTimer() {
        this.need_to_adjust_insert_task_timer_flag = false;
        this.need_to_adjust_normal_task_timer_flag = false;
        this.need_to_adjust_rebase_task_timer_flag = false;

        if (insertTaskLists != null) {
            insertTaskLists.clear();
        }
        if (normalTaskLists != null) {
            normalTaskLists.clear();
        }
        if (rebaseTaskLists != null) {
            rebaseTaskLists.clear();
        }
    }

    /**
     * The snapshot in textXmlMaps is kept, and with the flag false run() skips the text block
     * entirely.
     */
    public void clearTextTaskTimer() {
        if (textLists != null) {
            textLists.clear();
        }
        this.need_to_adjust_text_task_timer_flag = false;
    }

    /**
     * Runs on the handler's thread for MSG_SEND_RESULT and blocks that thread until the semaphore
     * is free. Unlike run(), it first clears taskMaps, ignores what setTaskXml returns and always
     * posts MSG_PLAY at the end.
     */
    public void sendResult() {
        try {
            GLog.info("sendResult start.");
            semaphore.acquire();
            GLog.info("sendResult start1.");
            homeActivity.elementManager.taskMaps.clear();

            if (need_to_adjust_insert_task_timer_flag
                    && insertTaskLists.size() > 0) {
                for (Entry<String, TaskXml> taskXmlEntry : insertTaskLists
                        .entrySet()) {
                    homeActivity.elementManager.setTaskXml(taskXmlEntry
                            .getValue());
                }
            }

            if (need_to_adjust_normal_task_timer_flag
                    && normalTaskLists.size() > 0) {
                for (Entry<String, TaskXml> taskXmlEntry : normalTaskLists
                        .entrySet()) {
                    homeActivity.elementManager.setTaskXml(taskXmlEntry
                            .getValue());
                }
            }

            if (need_to_adjust_rebase_task_timer_flag
                    && rebaseTaskLists.size() > 0) {
                for (Entry<String, TaskXml> taskXmlEntry : rebaseTaskLists
                        .entrySet()) {
                    homeActivity.elementManager.setTaskXml(taskXmlEntry
                            .getValue());
                }
            }

            // Unlike run(), this resends only when sendText is set, with no snapshot size check,
            // and always merges the list whatever the build.
            if (need_to_adjust_text_task_timer_flag && textLists.size() > 0) {
                sendText = false;
                ArrayList<TextTaskXml> textTaskXmls = new ArrayList<TextTaskXml>();
                for (Entry<Integer, TextTaskXml> textTaskXmlEntry : textLists
                        .entrySet()) {
                    boolean state = setTextTaskXmlTimer(textTaskXmlEntry.getValue());
                    if (state) {
                        textTaskXmls.add(textTaskXmlEntry.getValue());
                    }
                }
                if (sendText) {
                    textXmlMaps.clear();
                    if (textTaskXmls.size() > 0) {
                        for (TextTaskXml textTaskXml : textTaskXmls) {
                            textXmlMaps.put(textTaskXml.id, textTaskXml);
                        }
                        ArrayList<TextTaskXml> mergeTextXmls = homeActivity.elementManager
                                .mergeTextLists(textTaskXmls);
                        homeActivity.homeHandler.obtainMessage(
                                HomeActivity.MSG_START_TEXT, mergeTextXmls)
                                .sendToTarget();
                    } else if (textTaskXmls.size() == 0) {
                        homeActivity.homeHandler
                                .sendEmptyMessage(HomeActivity.MSG_STOP_TEXT);
                    }
                }
            }

            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_PLAY);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            semaphore.release();
        }
    }

    /**
     * Returns whether the task is inside its send/end window and sets sendText when its display
     * must change. A task inside its window with no snapshot entry, or one that differs in
     * content, left, right, hexcolor or hexbackground, sets it; a task outside its window that is
     * still in the snapshot sets it too.
     */
    public boolean setTextTaskXmlTimer(TextTaskXml textXml) {
        boolean during = JudgePlayUtil.getInstance().judgeTextState(textXml.sendDate, textXml.sendTime, textXml.endDate, textXml.endTime);
        int id = textXml.id;
        GLog.info("id:" + id);
        GLog.info("textXmlMaps.get:" + textXmlMaps.get(id));
        TextTaskXml mtextXml = textXmlMaps.get(id);

        GLog.info("during:" + during);
        if (during) {
            GLog.info("mtextXml:" + (mtextXml == null));
            if (mtextXml == null) {
                sendText = true;
            } else if (!(mtextXml.content.equals(textXml.content)
                    && mtextXml.left == textXml.left
                    && mtextXml.hexcolor.equals(textXml.hexcolor)
                    && mtextXml.hexbackground.equals(textXml.hexbackground)
                    && mtextXml.right == textXml.right)) {
                sendText = true;
            }
            return true;
        } else {
            if (mtextXml != null) {
                sendText = true;
            }
            return false;
        }
    }

    /**
     * Created without a Looper, so it runs on the thread that constructs this object. The list
     * updates here therefore run on that thread, apart from the pool thread that runs run().
     */
    public Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            GLog.info("msg:" + msg.what);
            switch (msg.what) {
                case MSG_ADD_INSERT:
                    TaskXml insertXml = (TaskXml) msg.obj;
                    // The flag is raised together with the put, so the next tick offers this list.
                    need_to_adjust_insert_task_timer_flag = true;
                    // A repeat playId overwrites the earlier program under the same key.
                    insertTaskLists.put(insertXml.playId, insertXml);
                    break;
                case MSG_ADD_NORMAL:
                    TaskXml normalXml = (TaskXml) msg.obj;
                    need_to_adjust_normal_task_timer_flag = true;
                    normalTaskLists.put(normalXml.playId, normalXml);
                    break;
                case MSG_ADD_REBASE:
                    TaskXml rebaseXml = (TaskXml) msg.obj;
                    need_to_adjust_rebase_task_timer_flag = true;
                    rebaseTaskLists.put(rebaseXml.playId, rebaseXml);
                    break;
                case MSG_ADD_TEXT:
                    TextTaskXml textTaskXml = (TextTaskXml) msg.obj;
                    need_to_adjust_text_task_timer_flag = true;
                    textLists.put(textTaskXml.id, textTaskXml);
                    GLog.info("textTaskXml:" + textLists.size());
                    break;
                case MSG_REMOVE_TEXT:
                    GLog.info("MSG_REMOVE_TEXT:" + (Integer) msg.obj);
                    // The cast makes remove use the boxed Integer id as the key.
                    textLists.remove((Integer) msg.obj);
                    GLog.info("textLists.size():" + textLists.size());
                    // The snapshot is rebuilt from every remaining task without checking time
                    // windows, and the display is restarted or stopped at once instead of waiting
                    // for the next tick.
                    synchronized (textXmlMaps) {
                    textXmlMaps.clear();
                    if (textLists.size() == 0) {
                        homeActivity.homeHandler
                                .sendEmptyMessage(HomeActivity.MSG_STOP_TEXT);
                    } else {
                        ArrayList<TextTaskXml> textTaskXmls = new ArrayList<TextTaskXml>();
                        for (Entry<Integer, TextTaskXml> textTaskXmlEntry : textLists
                                .entrySet()) {
                            textTaskXmls.add(textTaskXmlEntry.getValue());
                            textXmlMaps.put(textTaskXmlEntry.getValue().id,
                                    textTaskXmlEntry.getValue());
                        }

                        ArrayList<TextTaskXml> mergeTextXmls = textTaskXmls;
                        if (!BuildConfig.SMARTCLASS) {
                            // not smart class interface shows differently
                            mergeTextXmls = homeActivity.elementManager
                                    .mergeTextLists(textTaskXmls);
                        }
                        homeActivity.homeHandler.obtainMessage(
                                HomeActivity.MSG_START_TEXT, mergeTextXmls)
                                .sendToTarget();
                    }
                    }
                    break;
                case MSG_REMOVE_ALL:
                    // Text tasks survive this; only the three program lists and their flags are
                    // cleared.
                    clearAllListsTimer();
                    break;
                case MSG_SEND_RESULT:
                    sendResult();
                    break;
            }
        }
    };

    /**
     * Tick counter for the weather refresh in run().
     */
    private int i = 0;

    /**
     * Records the element in curEleLists before checking its file, so it is listed even when the
     * file is missing. Type 20 elements whose src is not a .bmp are looked up by imageSrc instead
     * of src. Returns null when the file is missing and cannot be rebuilt.
     */
    public String addAndCheckEleSrc(ElementXml elementXml) {
        homeActivity.elementManager.curEleLists.add(elementXml);
        TaskXml taskXml = elementXml.regionXml.templateXml.taskXml;
        String lastlogin = taskXml.lastlogin;
        String playId = taskXml.playId;
        String src = elementXml.src;
        String originalSrc;
        if (elementXml.type == 20
                && !(src.endsWith(".bmp") || src.endsWith(".BMP"))) {
            originalSrc = elementXml.imageSrc;
        } else {
            originalSrc = src;
        }

        return checkAndGetSrcExistPath(lastlogin, playId, originalSrc);
    }

    public String checkAndGetSrcExistPath(String lastlogin, String playId,
                                          final String srcpath) {
        if (srcpath.startsWith("http://")) {
            return srcpath;
        }
        String realpath = null;
        boolean isExist = false;
        ArrayList<String> paths = UsbPathGetter.getWholePaths();
        for (String path : paths) {
            realpath = path + srcpath;
            if (new File(realpath).exists()) {
                isExist = true;
                break;
            }
        }

        if (isExist == false) {//文件不存在
            Log.i("info", "do not exist----" + srcpath);

            // A missing image whose file name matches digits "x" digits "_" rest is taken to be a
            // resized copy. For example, "media/320x240_logo.png" gives width 320, height 240 and
            // the original "media/logo.png".
            if ((srcpath.endsWith(".JPG") || srcpath.endsWith(".PNG")
                    || srcpath.endsWith(".JPEG") || srcpath.endsWith(".jpeg")
                    || srcpath.endsWith(".jpg") || srcpath.endsWith(".png") || srcpath
                    .endsWith(".gif"))
                    && (srcpath.contains("_") && srcpath.contains("x"))
                    && srcpath.substring(srcpath.lastIndexOf("/") + 1).matches("\\d{1,9}x\\d{1,9}_.*")) {
                boolean isExist1 = false;
                String src1 = srcpath.substring(srcpath.lastIndexOf("/") + 1);
                // Only a name whose part before the first "_" is digits, "x", digits reaches here,
                // so the parsing below succeeds.
                final int width = Integer.parseInt(src1.substring(0,
                        src1.indexOf("_")).split("x")[0]);
                final int height = Integer.parseInt(src1.substring(0,
                        src1.indexOf("_")).split("x")[1]);

                String src21 = src1.substring(src1.indexOf("_") + 1);
                final String src2 = srcpath.substring(0,
                        srcpath.lastIndexOf("/") + 1)
                        + src21;

                // base directory in which the unscaled original was found
                String realpath1 = "";
                // The original is searched for across the same roots, and the first root that has
                // it is kept.
                for (String path : paths) {
                    if (new File(path + src2).exists()) {
                        realpath1 = path;
                        isExist1 = true;
                        break;
                    }
                }

                GLog.info("111width:" + width + "---- height:" + height);
                // 先存在再判断宽度和高度
                if (isExist1 && width > 0 && height > 0) {
                    final String finalRealPath = realpath1;
                    // Resizing runs on its own thread, so this call returns the original's path at
                    // once; the resized file only exists for later lookups.
                    new Thread() {
                        public void run() {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With inJustDecodeBounds set, only outWidth and outHeight are filled
                            // in, and no pixels are allocated.
                            options.inJustDecodeBounds = true;
                            FileInputStream fis = null;
                            FileDescriptor fd = null;
                            try {
                                fis = new FileInputStream(finalRealPath + src2);
                                fd = fis.getFD();
                            } catch (FileNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            BitmapFactory.decodeFileDescriptor(fd, null, options);
                            // Calculate inSampleSize
                            options.inSampleSize = calculateInSampleSize(options,
                                    width, height);
                            // Decode bitmap with inSampleSize set
                            options.inJustDecodeBounds = false;
                            // This second pass decodes the real pixels, shrunk by inSampleSize.
                            Bitmap mo = BitmapFactory.decodeFileDescriptor(fd, null, options);

                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (mo == null) {
                                return;
                            }

                            // The decoded image is then stretched to exactly width by height.
                            // createScaledBitmap can return its input when the size already
                            // matches, so mo is recycled only when a new bitmap came back.
                            Bitmap mScaleBitmap = Bitmap.createScaledBitmap(
                                    mo, width, height, true);
                            if (mo != mScaleBitmap) {
                                GLog.info("Bitmap recycle");
                                mo.recycle();
                                mo = null;
                                System.gc();
                            }

                            FileOutputStream fos = null;
                            try {
                                File f = new File(finalRealPath + srcpath);
                                // Canonical paths make a srcpath such as "../x" that resolves
                                // outside the root fail here, so nothing is written.
                                if (!isInsideBase(finalRealPath, f)) {
                                    throw new IOException("target outside media folder: " + srcpath);
                                }
                                // Written under a temporary name and renamed once complete, so
                                // that no reader decodes a half-written copy.
                                File temp = new File(f.getPath() + ".temp");
                                fos = new FileOutputStream(temp);
                                // JPEG names are written as JPEG at quality 100; every other
                                // extension, gif included, is written as PNG.
                                if (srcpath.endsWith("jpg")
                                        || srcpath.endsWith("JPG")
                                        || srcpath.endsWith("jpeg")
                                        || srcpath.endsWith("JPEG")) {
                                    mScaleBitmap.compress(
                                            Bitmap.CompressFormat.JPEG, 100, fos);
                                } else if (srcpath.endsWith("png")
                                        || srcpath.endsWith("PNG")) {
                                    mScaleBitmap.compress(
                                            Bitmap.CompressFormat.PNG, 100, fos);
                                } else {
                                    mScaleBitmap.compress(
                                            Bitmap.CompressFormat.PNG, 100, fos);
                                }
                                temp.renameTo(f);
                            } catch (IOException e) {
                                try {
                                    if (mScaleBitmap != null) {
                                        GLog.info("Bitmap recycle");
                                        mScaleBitmap.recycle();
                                        mScaleBitmap = null;
                                        System.gc();
                                    }
                                    e.printStackTrace();
                                } finally {
                                    if (fos != null) {
                                        try {
                                            fos.flush();
                                            fos.close();
                                        } catch (IOException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                }
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.flush();
                                        fos.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }

                            if (mScaleBitmap != null) {
                                GLog.info("Bitmap recycle");
                                mScaleBitmap.recycle();
                                mScaleBitmap = null;
                                System.gc();
                            }
                        }
                    }.start();
                    // The caller shows the full-size original this time.
                    return realpath1 + src2;
                } else {
                    // 不存在，但宽度和高度是为0的情况
                    if (width == 0 || height == 0) {
                        // The regex allows only digits, so this branch covers a width or height of
                        // exactly 0; when the original is also missing and both are positive,
                        // control falls through to the redownload below.
                        return realpath1 + src2;
                    }
                }
            }

            // 删除该文件
            new XmlFileUtils().deleteLocalXmlFileById(playId);
            homeActivity.homeHandler
                    .sendEmptyMessage(HomeActivity.MSG_START_PLAY);
            Log.i("info", "文件不存在, 重新通知服务下载。。。。");
            BroadUtil.getInstance().startFtpDownLoadService(playId, lastlogin);
            return null;
        } else {
            return realpath;
        }
    }

    /**
     * Same root search and redownload as checkAndGetSrcExistPath, but with no resized-image
     * fallback.
     */
    public String checkAndGetBGExistPath(String lastlogin, String playId,
                                         String srcpath) {
        if (srcpath.startsWith("http://")) {
            return srcpath;
        }
        String realpath = null;
        boolean isExist = false;
        ArrayList<String> paths = UsbPathGetter.getWholePaths();
        for (String path : paths) {
            realpath = path + srcpath;
            if (new File(realpath).exists()) {
                isExist = true;
                break;
            }
        }
        if (isExist == false) {
            GLog.info("do not exist----" + srcpath);
            // 删除该文件
            new XmlFileUtils().deleteLocalXmlFileById(playId);
            homeActivity.homeHandler
                    .sendEmptyMessage(HomeActivity.MSG_START_PLAY);
            Log.i("info", "文件不存在, 重新通知服务下载。。。。");
            BroadUtil.getInstance().startFtpDownLoadService(playId, lastlogin);
            return null;
        } else {
            return realpath;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The separator is
     * appended so that a base of "/mnt/usb1" does not accept "/mnt/usb10/a.png".
     */
    private static boolean isInsideBase(String base, File file) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Returns 1 when the image fits in both dimensions; otherwise it returns the larger of the two
     * rounded ratios. For example, 1920x1080 requested at 320x240 gives widthRatio round(6.0) = 6
     * and heightRatio round(4.5) = 5, so the result is 6.
     */
    public int calculateInSampleSize(BitmapFactory.Options options,
                                      int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        GLog.debug("height:" + height);
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }
}
