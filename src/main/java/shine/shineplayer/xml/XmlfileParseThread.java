/*
 * Scans the local XML directory, parses each accepted .xml file into a TaskXml and posts it to a
 * Handler with a message code chosen by the task's kind. While holding a semaphore permit it first
 * posts MSG_REMOVE_ALL, then one add message per accepted task. MSG_SEND_RESULT follows once the
 * pass ends, whether or not the directory existed.
 */
package shine.shineplayer.xml;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.task.TaskManager;

/**
 * 读取本地xml任务
 */
public class XmlfileParseThread implements Runnable {
    private Handler handler;
    /**
     * Permit held for the whole clear-and-reload pass; it is released in the finally block only
     * when acquire succeeded.
     */
    private Semaphore semaphore;

    public XmlfileParseThread(Semaphore semaphore, Handler handler) {
        this.handler = handler;
        this.semaphore = semaphore;
    }

    @Override
    public void run() {
        xmlDirParseMethod();
    }

    /**
     * Always returns null, so results reach the caller only through handler messages. A missing
     * directory or a null listing skips the permit and MSG_REMOVE_ALL but still ends with
     * MSG_SEND_RESULT.
     */
    public ArrayList<TaskXml> xmlDirParseMethod() {
        ParseXmlUtil parseXmlUtil = new ParseXmlUtil();
        File fileDir = new File(InfoUtil.localXmlFileDir);
        if (fileDir.exists() ) {
            GLog.info("InfoUtil.localXmlFileDir:" + InfoUtil.localXmlFileDir);
            File listLocalFiles[] = fileDir.listFiles();
            if (listLocalFiles != null) {
                GLog.info("listLocalFiles:" + listLocalFiles.length);
                boolean acquired = false;
                try {
                    // Blocks until a permit is free; an interruption skips clearing and loading
                    // and goes to the finally block with acquired still false.
                    semaphore.acquire();
                    acquired = true;
                    // Posted before any add message so the handler's tasks come only from this
                    // scan.
                    handler.sendEmptyMessage(TaskManager.MSG_REMOVE_ALL);
                    LOOK:
                    for (File file : listLocalFiles) {
                        // Accepts names ending in ".xml" that contain no "tk" anywhere: "a.xml"
                        // passes, "tkplan.xml" and "a.txt" do not.
                        if (file != null && file.getName().endsWith(".xml") && !file.getName().contains("tk")) {
                            TaskXml task;
                            try {
                                task = parseXmlUtil.parserLocalFile(file);
                                if (task != null) {
                                    GLog.info(task.tasktype + "：任务类型");
                                    Message message = handler.obtainMessage();
                                    // A media task with playId "1" or "2" is posted as an insert
                                    // and the labelled break ends the scan, so files listed after
                                    // it are never parsed.
                                    if (task.tasktype == TaskXml.TaskTypeMediaTask && (task.playId.equals("1") || task.playId.equals("2"))) {
                                        message.what = TaskManager.MSG_ADD_INSERT;
                                        message.obj = task;
                                        message.sendToTarget();
                                        break LOOK;
                                    } else if (task.tasktype == TaskXml.TaskTypeMediaTask || task.tasktype == TaskXml.TaskTypeMeet) {
                                        GLog.info("task.type:" + task.type + "---" + task.playId);
                                        // Forward the task to the handler with a message code chosen by its type
                                        switch (task.type) {

                                            // A type matching none of these cases reaches default,
                                            // and its obtained message is never sent.
                                            case TaskManager.TASKXML_TAPE_GASKET:
                                                message.what = TaskManager.MSG_ADD_REBASE;
                                                message.obj = task;
                                                message.sendToTarget();
                                                break;
                                            case TaskManager.TASKXML_TAPE_NORMAL:
                                                message.what = TaskManager.MSG_ADD_NORMAL;
                                                message.obj = task;
                                                message.sendToTarget();
                                                break;
                                            case TaskManager.TASKXML_TAPE_SPOT:
                                                message.what = TaskManager.MSG_ADD_INSERT;
                                                message.obj = task;
                                                message.sendToTarget();
                                                break;
                                            default:
                                                break;
                                        }


                                    }

                                }
                            } catch (XmlPullParserException e) {
                                // A file that fails to parse is only logged; the loop continues
                                // with the next file.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Guards against releasing a permit that was never taken when acquire was
                    // interrupted.
                    if (acquired) {
                        semaphore.release();
                    }
                }
            }
        }
        // Sent on every path, including an empty or missing directory, to mark the end of the
        // scan.
        handler.sendEmptyMessage(TaskManager.MSG_SEND_RESULT);
        return null;
    }
}
