/*
 * A SAX handler that walks a task XML document and builds one FtpTaskEntity plus a list of
 * DownloadInfo entries for the files the task refers to. startElement reacts to tasks, task,
 * template, region, element and downloader tags in document order. A tasks tag creates the list,
 * task fills the entity and its schedule, template records the layout size and queues background
 * and logo files, region scales its size to the screen, and element and downloader tags queue
 * files. State is shared between callbacks, so tasks must come before any file tag, task before
 * template, and template before region; getFtpInfo hands out the results afterwards.
 */
package shine.shineplayer.ftpdownload;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.web.HtmlFileUtils;
import shine.shineplayer.xml.JudgeTaskState;

/**
 * 功能：用来解析节目URL
 * <p>
 * 实现方法：继承自DefaultHandler2
 **/

public class FtpSrcPathParseHandler extends DefaultHandler2 {
    /**
     * Created only by a tasks tag; every later file entry is appended here, so file tags that
     * arrive before a tasks tag find this list still null.
     */
    private ArrayList<DownloadInfo> ftpEleLists;        //存储节目解析出的URL
    /**
     * Holds the entity from the latest task tag; another task tag replaces it while entries keep
     * collecting in the same list.
     */
    private FtpTaskEntity taskFtp;                      //节目结构体

    /**
     * Scaled size of the current region; each following type 20 element reuses it until the next
     * region tag.
     */
    private int width;                                  //元素宽度
    private int height;                                 //元素高度
    /**
     * Template size from the template tag, used as the divisor when a region is scaled.
     */
    private int TWidth;                                 //模板宽
    private int THeight;                                //模板高

    /**
     * When true, files found under a root are skipped and downloader and type 60 tags delete local
     * copies; when false, every referenced file is queued.
     */
    private boolean needJudgeDownFlag = true;

    /**
     * 功能：暴露给其他类调用的函数，用来获取FtpInfo（节目结构体和存储URL的列表）
     *
     * @return 存储FtpTaskEntity和DownloadInfo的结构体
     */
    public FtpInfo getFtpInfo() {
        // The fields themselves are handed over, not copies; either is null if no tasks or task
        // tag was parsed.
        FtpInfo info = new FtpInfo();
        info.ftpPathLists = ftpEleLists;
        info.ftptask = taskFtp;
        return info;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (localName.equals("tasks")) {
            ftpEleLists = new ArrayList<DownloadInfo>();
        } else if (localName.equals("task")) {
            String id = attributes.getValue("id");
            String dl_start = attributes.getValue("dl_starttime");
            String dl_stop = attributes.getValue("dl_stoptime");
            String dl_priority = attributes.getValue("dl_priority");
            String name = attributes.getValue("name");
            taskFtp = new FtpTaskEntity();
            // id must be present and numeric, otherwise parseInt throws and aborts the parse.
            taskFtp.id = Integer.parseInt(id);
            taskFtp.dl_start = dl_start;
            taskFtp.dl_stop = dl_stop;
            taskFtp.dl_priority = dl_priority;
            taskFtp.name = name;

            String tmpTimeStamp = attributes.getValue("lastlogin");
            // A missing or empty lastlogin becomes "0", so the timestamp is never null.
            if (tmpTimeStamp == null || "".equals(tmpTimeStamp)) {
                taskFtp.taskTimestamp = "0";
            } else {
                taskFtp.taskTimestamp = tmpTimeStamp;
            }

            String tasktypeStr = attributes.getValue("tasktype");
            // Without the attribute, tasktype keeps the int default 0, which is not 3, so type 15
            // elements are still queued.
            if (tasktypeStr != null) {
                taskFtp.tasktype = Integer.parseInt(tasktypeStr);
            }

            JudgeTaskState jtstate = new JudgeTaskState();
            String cycle = attributes.getValue("cycle");
            try {
                // A missing attribute gives null, parseInt throws, and repeat falls back to 0.
                jtstate.repeat = Integer.parseInt(attributes.getValue("repeat"));
            } catch (Exception e) {
                jtstate.repeat = 0;
            }

            jtstate.startdate = attributes.getValue("startdate");
            jtstate.starttime = attributes.getValue("starttime");
            jtstate.stopdate = attributes.getValue("stopdate");
            jtstate.stoptime = attributes.getValue("stoptime");

            // cycle 第7位（周日）放在首位，其余依次为周一至周六
            ArrayList<String> listStr = new ArrayList<String>();
            // cycle needs at least seven characters; for example "1000001" becomes
            // [1,1,0,0,0,0,0].
            listStr.add(String.valueOf(cycle.charAt(6)));
            listStr.add(String.valueOf(cycle.charAt(0)));
            listStr.add(String.valueOf(cycle.charAt(1)));
            listStr.add(String.valueOf(cycle.charAt(2)));
            listStr.add(String.valueOf(cycle.charAt(3)));
            listStr.add(String.valueOf(cycle.charAt(4)));
            listStr.add(String.valueOf(cycle.charAt(5)));
            jtstate.weekStateList = listStr;

            taskFtp.judgeTaskState = jtstate;
        } else if (localName.equals("template")) {
            String temporal_interval = attributes.getValue("interval");
            // Split on single spaces; writes into the schedule of the current task, so a task tag
            // must come first.
            if (temporal_interval != null && !temporal_interval.equals("")) {
                /**
                 * 解析节目多时间段
                 */
                String[] taskIntervals = temporal_interval.split(" ");
                Log.i("info", "对 ftpSrcPathParse解析多时间段" + Arrays.toString(taskIntervals));
                taskFtp.judgeTaskState.taskIntervalStrs = taskIntervals;
            }

            String bgsrc = attributes.getValue("background");
            // 如果是背景图片
            if (bgsrc != null && !"".equals(bgsrc)) {
                // Queued only when no root already holds the file; an md5 that is missing, empty
                // or the text "null" becomes "-1", and the same rule applies to every entry below.
                if(!judgeEleFileExists(bgsrc)) {
                    DownloadInfo info = new DownloadInfo();
                    info.src = bgsrc;
                    info.needDownload = true;
                    info.md5 = attributes.getValue("bgmd5");
                    if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                        info.md5 = "-1";
                    }
                    ftpEleLists.add(info);
                }
            }

            //解析logo图片的url
            String logo_url = attributes.getValue("logo_image");
            if (logo_url != null && !"".equals(logo_url)) {
                if(!judgeEleFileExists(logo_url)){
                    DownloadInfo info = new DownloadInfo();
                    info.src = logo_url;
                    info.needDownload = true;
                    info.md5 = attributes.getValue("logomd5");
                    if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                        info.md5 = "-1";
                    }
                    ftpEleLists.add(info);
                }
            }

            // Parsed as float and truncated, so "1920.0" gives 1920.
            TWidth = (int) Float.parseFloat(attributes.getValue("width"));
            THeight = (int) Float.parseFloat(attributes.getValue("height"));
        } else if (localName.equals("region")) {
            // Example: a width of 500 with realXSize 1366 and TWidth 1920 gives 500×1366/1920 =
            // 355.73, and ceil makes it 356, so rounding never shrinks the size.
            width = (int) Math.ceil((Double.valueOf(attributes.getValue("width"))) * HomeActivity.realXSize / TWidth);
            height = (int) Math.ceil((Double.valueOf(attributes.getValue("height"))) * HomeActivity.realYSize / THeight);
        } else if (localName.equals("element")) {
            String src = attributes.getValue("src");
            int type = Integer.parseInt(attributes.getValue("type"));
            switch (type) {
                case 20: {
                    if (src != null && !src.equals("")) {
                        // "/media/a.jpg" at 356x200 gives "/media/356x200_a.jpg"; with no slash,
                        // lastIndexOf is -1, so subpath is empty and the prefix goes on the whole
                        // name.
                        String subpath = src.substring(0, src.lastIndexOf("/") + 1);
                        String filename = src.substring(src.lastIndexOf("/") + 1);
                        String newsrc = subpath + width + "x" + height + "_" + filename;
                        // The existence check uses the sized name, so an existing sized copy skips
                        // the entry; needDownload stays false and the size is passed along.
                        if(!judgeEleFileExists(newsrc)) {
                            DownloadInfo info = new DownloadInfo();
                            info.src = src;
                            info.newSrc = newsrc;
                            info.width = width;
                            info.height = height;
                            info.needDownload = false;
                            //bmp图片直接下载原图
                            if (info.src.endsWith(".bmp") || info.src.endsWith(".BMP")) {
                                info.newSrc = info.src;
                                info.needDownload = true;
                            }
                            info.md5 = attributes.getValue("md5");
                            if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                                info.md5 = "-1";
                            }
                            ftpEleLists.add(info);
                        }
                    }
                    break;
                }
                //删除本地网页文件并重新保存
                case 60:{
                    // With the flag set, the local html copy is deleted and saved again through
                    // HtmlFileUtils, and nothing is queued; src must not be null here.
                    if(needJudgeDownFlag){
                        if((src.endsWith(".html") || src.endsWith(".htm"))){
                            HtmlFileUtils htmlFileUtils = HtmlFileUtils.getInstance();
                            htmlFileUtils.getLocalHtmlFile(src).delete();
                            htmlFileUtils.saveHtmlPageFileToLocal(src);
                        }
                    }else{
                        if((src.endsWith(".html") || src.endsWith(".htm"))){
                            String filePath = "";
                            // The substring keeps the last slash, so "/web/page.html" becomes
                            // "/page.html".
                            filePath += src.substring(src.lastIndexOf("/"));
                            DownloadInfo info = new DownloadInfo();
                            info.src = filePath;
                            info.needDownload = true;
                            info.md5 = attributes.getValue("md5");
                            if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                                info.md5 = "-1";
                            }
                            ftpEleLists.add(info);
                        }
                    }
                    break;
                }
                case 15: {
                    // Tasks with tasktype 3 queue no type 15 files.
                    if (taskFtp.tasktype != 3) {
                        if(src != null && !src.equals("") && !judgeEleFileExists(src)) {
                            DownloadInfo info = new DownloadInfo();
                            info.src = src;
                            info.needDownload = true;
                            info.md5 = attributes.getValue("md5");
                            if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                                info.md5 = "-1";
                            }
                            ftpEleLists.add(info);
                        }
                    }
                    break;
                }
                // Types 31 and 30 queue nothing.
                case 31:
                    break;
                case 30:
                    break;
                default:
                    // Any other type queues its src when it is non-empty and not found under a
                    // root.
                    if(src != null && !src.equals("") && !judgeEleFileExists(src)) {
                        DownloadInfo info = new DownloadInfo();
                        info.src = src;
                        info.needDownload = true;
                        info.md5 = attributes.getValue("md5");
                        if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                            info.md5 = "-1";
                        }
                        ftpEleLists.add(info);
                    }
                    break;
            }
        } else if (localName.equals("downloader")) {/** downloader  元素解析  */
            String src = attributes.getValue("src");

            // In each root, the file and its ".temp" partner are removed, but only when their
            // canonical path lies inside that root, so a src that leads out with ".." deletes
            // nothing.
            if(needJudgeDownFlag){
                for (String folderName : UsbPathGetter.getWholePaths()) {
                    String fullPath = folderName + src;
                    File deleteFile = new File(fullPath);
                    if (isInsideFolder(folderName, deleteFile)) {
                        deleteFile.delete();
                    }
                    deleteFile = new File(fullPath + ".temp");
                    if (isInsideFolder(folderName, deleteFile)) {
                        deleteFile.delete();
                    }
                }
            }

            // Because the deletion ran first, this check normally finds nothing and the entry is
            // queued again.
            if(!judgeEleFileExists(src)){
                DownloadInfo info = new DownloadInfo();
                info.src = src;
                info.needDownload = true;
                info.md5 = attributes.getValue("md5");
                if (info.md5 == null || "".equals(info.md5) || "null".equals(info.md5)) {
                    info.md5 = "-1";
                }
                ftpEleLists.add(info);
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links. The separator is appended so that "/mnt/a" does not
     * accept "/mnt/ab/x", and an IOException counts as outside.
     */
    public static boolean isInsideFolder(String folderName, File file) {
        try {
            String base = new File(folderName).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins root and src by plain concatenation with no separator added, and returns true at the
     * first root that holds the file; with the flag off it always returns false.
     */
    private boolean judgeEleFileExists(String src){
        if(needJudgeDownFlag){
            for(String folderName : UsbPathGetter.getWholePaths()){
                String fullPath = folderName + src;
                if(new File(fullPath).exists()){
                    return true;
                }
            }
        }
        return false;
    }
}
