/*
 * Downloads files over FTP with Apache Commons Net, either one file by downloadFile or a whole
 * directory tree by downloadListFile. Both use the shared ftpClient field, which connectFTP
 * replaces and closeFtp logs out and clears, and both compare the remote timestamp and size with a
 * timestamp stored in SharedPreferences under the local path to skip unchanged files. downloadFile
 * writes into a ".temp" file that resumes from its current length and is renamed after an optional
 * MD5 check. The tree download sends progress text to the HomeActivity handler and records failed
 * files in errors, remote path to local path, which downloadListFile then retries until the map
 * empties or a round makes no progress.
 */
package cn.alrilin.curl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.meeting.MD5;
import shine.shineplayer.log.GLog;

public class FtpDownLoadByJava {
    public static final String mgeviiDir = "/sdcard/";

    private FTPClient ftpClient = null;
    /**
     * Remote path to local path for files whose transfer threw an IOException; drained by
     * downLoadErrorFiles.
     */
    private HashMap<String, String> errors = new HashMap();
    private HomeActivity homeActivity;
    /**
     * Holds the last downloaded remote timestamp in milliseconds, keyed by local file path.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    /**
     * One editor is created here and reused; its puts take effect only when apply() runs in
     * downloadFile's finally block or at the end of downLoadFTPFiles.
     */
    @SuppressLint("CommitPrefEdits")
    public FtpDownLoadByJava(HomeActivity homeActivity) {
        super();
        this.homeActivity = homeActivity;
        // Uses the activity's own private preference file, so the timestamp keys live beside the
        // activity's other settings.
        sp = homeActivity.getPreferences(Context.MODE_PRIVATE);
        editor = sp.edit();

    }

    /**
     * 下载文件
     */
    public String downloadFile(String ftpSrc, String filePath, String localPath, int model, String md5) throws Exception {

        String isSuc = "";
        GLog.info("download:"+filePath);

        try {
            File srcFile = new File(localPath);

            //如果文件存在并且相等，不用看了。
            if (srcFile.exists() && (md5.equals("-1") || md5.equals(MD5.getMd5ByFile(srcFile))) && !localPath.contains(".json") && !localPath.contains(".db")) {
                isSuc = "success:" + filePath + "==mode:" + model;
                return isSuc;
            }

            String localPathSrc = localPath + ".temp";

            ftpClient = new FTPClient();
            // Connects to InfoUtil.ftpSrc and ftpPort, not to the ftpSrc parameter. A failed login
            // is logged and ends the call with an exception.
            ftpClient.connect(InfoUtil.ftpSrc, InfoUtil.ftpPort);
            ftpClient.setConnectTimeout(20000);
            ftpClient.setControlKeepAliveTimeout(10000);
            ftpClient.setSoTimeout(20000);
            ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);

            ftpClient.setAutodetectUTF8(true);
            ftpClient.setControlEncoding("UTF-8");
            if(!ftpClient.login(InfoUtil.ftpUserName, InfoUtil.ftpPassWord)){
                GLog.info("ftp连接失败:" + InfoUtil.ftpSrc + "==" + InfoUtil.ftpPort + "==" + InfoUtil.ftpUserName + "==" + InfoUtil.ftpUserName);
                throw new Exception("ftp login failed:" + InfoUtil.ftpSrc);
            }

            // Mode 0 selects passive mode, 1 active, and 2 active with EPSV over IPv4; other
            // values keep the client's default.
            switch (model) {
                case 0:
                    ftpClient.enterLocalPassiveMode();
                    break;
                case 1:
                    ftpClient.enterLocalActiveMode();
                    break;
                case 2:
                    ftpClient.enterLocalActiveMode();
                    ftpClient.setUseEPSVwithIPv4(true);
                    break;
                default:
                    break;
            }


            try {
                ftpClient.setDataTimeout(10000);
                ftpClient.setBufferSize(5*1024*1024);
                ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);

                // The path's GBK bytes are reread as ISO-8859-1 characters; every remote path in
                // this class gets the same conversion.
                FTPFile[] files = ftpClient.listFiles(new String(filePath.getBytes("GBK"), "ISO-8859-1"));

                if (files.length == 0) {
                    GLog.info("未找到文件:" + filePath );
                    closeFtp();
                    return "未找到文件:" + filePath ;
                }
                // The first listed entry is taken as the file, and its size is used as the remote
                // size.
                long filePathsize = files[0].getSize();


                // 0 when no timestamp was ever stored, which does not match a real remote
                // timestamp and so forces a download.
                long dowtime = sp.getLong(srcFile.getPath(), 0L);

                GLog.info("srcFile:" + srcFile + "==" + srcFile.exists() + "==" + dowtime + "==" + files[0].getTimestamp().getTimeInMillis() + "==" + srcFile.length() + "==" + filePathsize);
                if (srcFile.exists()) {
                    // Both the stored timestamp and the length must match; a file of the right
                    // size with an older stored timestamp is fetched again.
                    if (dowtime == files[0].getTimestamp().getTimeInMillis() && filePathsize == srcFile.length()) {
                        closeFtp();
                        return "have download:" + filePath;
                    }
                }
                // Staged on the editor before the transfer; the finally block applies it whatever
                // happens afterwards.
                editor.putLong(srcFile.getPath(), files[0].getTimestamp().getTimeInMillis());
                // The old final file is removed so that the new data arrives through .temp and
                // appears under the real name only after the rename.
                if(srcFile.exists()){
                    srcFile.delete();
                }

                if(filePathsize == -1){
                    closeFtp();
                    return "fail:" + filePath;
                }


                long localsize = 0;
                File file = new File(localPathSrc);
                GLog.info("file.exists:" + file.exists() + "===0===" + file.length() + "local.name:" + file.getPath());
                // With no .temp file the transfer starts at byte 0; otherwise the restart offset
                // is its length, e.g. 4096 existing bytes make the server send from byte 4096, and
                // the append-mode stream below places them after the existing content.
                if (!file.exists()) {
                    File outFile = new File(file.getPath().substring(0, file.getPath().lastIndexOf("/")));
                    if(!outFile.exists()){
                        outFile.mkdirs();
                        outFile.canRead();
                        outFile.canWrite();
                        outFile.canExecute();

                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    InfoUtil.chmodFileDir(file);
                } else {
                    localsize = getLocalFileSize(localPathSrc);
                    ftpClient.setRestartOffset(localsize);
                }
                InputStream input = null;
                OutputStream out = null;
                try {
                    out = new FileOutputStream(file, true);
                    input = ftpClient.retrieveFileStream(new String(filePath.getBytes("GBK"), "ISO-8859-1"));
                    if (input != null) {
                        byte[] b = new byte[1024];
                        int len = 0;
                        while ((len = input.read(b)) != -1) {
                            out.write(b, 0, len);
                        }
                        input.close();
                        out.flush();
                        out.close();

                        // After retrieveFileStream the server's transfer-complete reply must be
                        // read with completePendingCommand before the client can send another
                        // command.
                        ftpClient.completePendingCommand();

                    } else {
                        closeFtp();
                        return "file is not find :"+filePath;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FtpDownLoad.closeQuietly(input);
                    FtpDownLoad.closeQuietly(out);
                    closeFtp();
                    return "fail:" + filePath;
                }

                GLog.info("=====1======");

                String newFile = localPathSrc.substring(0, localPathSrc.lastIndexOf(".temp"));

                // A mismatch deletes the whole .temp file, so the next call starts from byte 0
                // rather than resuming.
                if (md5 != null && !"-1".equals(md5)) {
                    if (!md5.equals(MD5.getMd5ByFile(file))) {

                        isSuc = "md5值不对:" + filePath + "==mode:" + model;
                        file.delete();
                        closeFtp();
                        return isSuc;
                    }
                }
                file.renameTo(new File(newFile));
                InfoUtil.chmodFileDir(file);
                GLog.info("=====2======");

            } catch (Exception e) {
                e.printStackTrace();
                throw new Exception("cannot get list:" + filePath);
            }
            isSuc = "success:" + filePath;
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }finally {
            // Commits the timestamp staged above; closeFtp here does nothing when an early return
            // already cleared ftpClient.
            editor.apply();
            try {
                closeFtp();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return isSuc;

    }

    /**
     * Logs out, disconnects and clears the field; once ftpClient is null, further calls return at
     * once.
     */
    private void closeFtp() {
        if (ftpClient != null) {
            try {
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ftpClient = null;
        }
    }

    /**
     * 获取本地文件的大小
     */
    private long getLocalFileSize(String filePathName) {
        // A missing file yields 0, which the resume logic treats as starting from the beginning.
        File file = new File(filePathName);
        if (file.exists()) {
            InfoUtil.chmodFileDir(file);
            return file.length();
        } else {
            return 0L;
        }
    }

    /**
     * 下载目录
     */
    public String downloadListFile(String ftpSrc, String localPath, int passiveModel) throws Exception {
        GLog.info("InfoUtil.ftpSrc, InfoUtil.ftpPort:" + InfoUtil.ftpSrc + "===" + InfoUtil.ftpPort + "====" + passiveModel);

        try {

            // One connection serves the whole tree; downLoadFTPFiles and downLoadErrorFiles
            // replace it through connectFTP after errors.
            connectFTP(passiveModel);

            downLoadFTPFiles(ftpSrc, localPath, passiveModel);
            // Repeats until errors is empty, that is, until every failed file has been fetched or
            // is no longer listed, and stops with an exception when a round removes none.
            while (errors.size() > 0) {
                GLog.info("error:" + errors.size());
                int before = errors.size();
                downLoadErrorFiles(errors, passiveModel);
                if (errors.size() == before) {
                    throw new Exception("download failed:" + errors.keySet());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message survives the rethrow; closeFtp in finally runs on both success and
            // failure.
            throw new Exception(e.getMessage());
        }finally {
            try {
                closeFtp();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return "下载成功";
    }

    /**
     * Mirrors one remote directory: its files first, then each subdirectory recursively. A listing
     * failure reconnects and lists the same directory once more, and a second failure propagates;
     * a "failed to connect to" message propagates at once. An empty directory throws and ends the
     * whole run.
     */
    private void downLoadFTPFiles(String downloadPath, String localPath, int model) throws Exception {
        GLog.info("downloadPath:" + downloadPath + "====" + localPath);
        FTPFile[] allFiles = null;
        try {
            // A listing error other than "failed to connect to" gets a fresh connection and one
            // more attempt; a second failure propagates.
            allFiles = ftpClient.listFiles(new String(downloadPath.getBytes("GBK"), "ISO-8859-1"));
        } catch (Exception e) {
            GLog.info("e:" + e.getMessage());
            if(e.getMessage() != null && e.getMessage().contains("failed to connect to")){
                throw e;
            }
            closeFtp();
            connectFTP(model);
            allFiles = ftpClient.listFiles(new String(downloadPath.getBytes("GBK"), "ISO-8859-1"));
        }
        GLog.info("files:" + allFiles.length);

        ArrayList<FTPFile> fileArr = new ArrayList<FTPFile>();
        ArrayList<FTPFile> dirArr = new ArrayList<FTPFile>();
        // An empty directory anywhere in the tree throws and stops the rest of the mirror,
        // including later sibling directories.
        if (allFiles.length == 0) {
            GLog.info("未找到文件:" + downloadPath);
            throw new Exception("no file:" + downloadPath);
        }

        for (FTPFile ftpFile : allFiles) {
            if (ftpFile.isFile()) {
                fileArr.add(ftpFile);
            } else if (ftpFile.isDirectory()) {
                dirArr.add(ftpFile);
            }
        }

        for (FTPFile ftpFile : fileArr) {
            File localFile = new File(localPath + "/" + ftpFile.getName());
            // Skips names that resolve outside localPath, such as "..", so every local write stays
            // under the target directory.
            if (!isInsideDir(localPath, localFile)) {
                GLog.info("skip file:" + ftpFile.getName());
                continue;
            }

            long dowtime = sp.getLong(localPath + "/" + ftpFile.getName(), 0L);
            GLog.info("name:" + ftpFile.getName());
            GLog.info("downTime:" + dowtime);
            GLog.info("ftpFile.getTimestamp().getTimeInMillis():" + ftpFile.getTimestamp().getTimeInMillis());
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始检查:" + localFile.getPath()).sendToTarget();
            // Unchanged files are skipped when they exist locally, their stored timestamp equals
            // the remote one and the sizes agree.
            if (localFile.exists() && dowtime == ftpFile.getTimestamp().getTimeInMillis() && ftpFile.getSize() == localFile.length()) {
                continue;
            }
            if (localFile.exists()) {
                localFile.delete();
            }

            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始下载:" + localFile.getPath()).sendToTarget();

            if (!localFile.getParentFile().exists()) {
                boolean isS = localFile.getParentFile().mkdirs();
                GLog.info("mkdir:" + isS);
            }

            if (!localFile.exists()) {
                try {
                    localFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            InfoUtil.chmodFileDir(localFile);
            InputStream input = null;
            OutputStream out = null;
            try {
                // The file was just deleted and recreated empty, so append mode here writes from
                // byte 0.
                out = new FileOutputStream(localFile, true);
                input = ftpClient.retrieveFileStream(new String((downloadPath + "/" + ftpFile.getName()).getBytes("GBK"), "ISO-8859-1"));
                if (input != null) {
                    int len = 0;
                    byte[] b = new byte[1024];

                    while ((len = input.read(b)) != -1) {
                        out.write(b, 0, len);
                    }
                    input.close();
                    out.flush();
                    out.close();

                    // The timestamp is stored only after the whole stream was copied, so an
                    // interrupted file is fetched again on the next run.
                    editor.putLong(localPath + "/" + ftpFile.getName(), ftpFile.getTimestamp().getTimeInMillis());
                    GLog.info("下载完成:" + ftpFile.getName());
                    ftpClient.completePendingCommand();

                } else {
                    // A null stream leaves an empty local file, stores no timestamp and adds
                    // nothing to errors, so only a later run refetches it.
                    GLog.info("file is not find :" + downloadPath + "/" +ftpFile.getName());
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
                //报错的文件，先放进去
                e.printStackTrace();
                FtpDownLoad.closeQuietly(input);
                FtpDownLoad.closeQuietly(out);
                GLog.info("下载失败:" + ftpFile.getName());
                // Records the failure for downloadListFile's retry and reconnects so the remaining
                // files use a fresh connection.
                errors.put(downloadPath + "/" + ftpFile.getName(), localPath + "/" + ftpFile.getName());
                closeFtp();
                connectFTP(model);
            }

            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "").sendToTarget();
            // Short pause between files; the empty message before it clears the name shown in the
            // activity.
            SystemClock.sleep(100);
        }
        for (FTPFile ftpDir : dirArr) {
            if (!isInsideDir(localPath, new File(localPath + "/" + ftpDir.getName()))) {
                GLog.info("skip dir:" + ftpDir.getName());
                continue;
            }
            // Subdirectories are handled only after all files of this directory, each with
            // matching remote and local paths.
            downLoadFTPFiles(downloadPath + "/" + ftpDir.getName(), localPath + "/" + ftpDir.getName(), model);
        }
        // Commits the timestamps stored for this directory's files before control returns to the
        // parent directory.
        editor.apply();
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved first. The separator added to
     * the prefix keeps "/sdcard/ab" from matching base "/sdcard/a", and the length test rejects
     * the base directory itself.
     */
    private static boolean isInsideDir(String baseDir, File target) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix) && path.length() > prefix.length();
    }

    /**
     * Replaces ftpClient without closing the old one, so callers run closeFtp first; setup matches
     * downloadFile's except for the 30-second timeouts.
     */
    private void connectFTP(int model) throws Exception{
        ftpClient = new FTPClient();
        ftpClient.connect(InfoUtil.ftpSrc, InfoUtil.ftpPort);
        ftpClient.setConnectTimeout(30000);
        ftpClient.setControlKeepAliveTimeout(10000);
        ftpClient.setSoTimeout(30000);
        ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
        ftpClient.setAutodetectUTF8(true);
        ftpClient.setControlEncoding("UTF-8");
        if(!ftpClient.login(InfoUtil.ftpUserName, InfoUtil.ftpPassWord)){
            GLog.info("ftp连接失败:" + InfoUtil.ftpSrc + "==" + InfoUtil.ftpPort + "==" + InfoUtil.ftpUserName + "==" + InfoUtil.ftpUserName);
            throw new Exception("ftp login failed:" + InfoUtil.ftpSrc);
        }

        switch (model) {
            case 0:
                ftpClient.enterLocalPassiveMode();
                break;
            case 1:
                ftpClient.enterLocalActiveMode();
                break;
            case 2:
                ftpClient.enterLocalActiveMode();
                ftpClient.setUseEPSVwithIPv4(true);
                break;
            default:
                break;
        }


        ftpClient.setDataTimeout(10000);
        ftpClient.setBufferSize(5*1024*1024);
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
    }


    /**
     * Retries each recorded file once, collecting finished entries in errorList. A file already
     * matching by timestamp and size, downloaded now, or no longer listed counts as finished,
     * while a null stream or IOException keeps its entry for the next round.
     */
    private void downLoadErrorFiles(HashMap<String, String> errors, int model) throws Exception {

            ArrayList<String> errorList = new ArrayList<String>();

            for (String srcF : errors.keySet()) {

                FTPFile[] files;

                try {
                    // Listing a file path returns that file's own entry, whose timestamp and size
                    // are compared below.
                    files = ftpClient.listFiles(new String(srcF.getBytes("GBK"), "ISO-8859-1"));
                } catch (Exception e) {
                    closeFtp();
                    connectFTP(model);
                    files = ftpClient.listFiles(new String(srcF.getBytes("GBK"), "ISO-8859-1"));
                }

                if (files.length > 0) {


                    File localFile = new File(errors.get(srcF));

                    long dowtime = sp.getLong(errors.get(srcF), 0L);
                    homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始检查:" + localFile.getPath()).sendToTarget();
                    if (localFile.exists() && dowtime == files[0].getTimestamp().getTimeInMillis() && localFile.length() == files[0].getSize()) {
                        errorList.add(srcF);
                        continue;
                    }
                    if (localFile.exists()) {
                        localFile.delete();
                    }

                    homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "开始下载:" + localFile.getPath()).sendToTarget();

                    try {
                        // Unlike the tree pass, the parent directory is not created here; it was
                        // already made when the file first failed.
                        localFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    InfoUtil.chmodFileDir(localFile);

                    OutputStream out = null;
                    InputStream input = null;
                    try {
                        out = new FileOutputStream(localFile, true);
                        input = ftpClient.retrieveFileStream(new String(srcF.getBytes("GBK"), "ISO-8859-1"));

                        if (input != null) {
                            int len = 0;
                            byte[] b = new byte[1024];
                            while ((len = input.read(b)) != -1) {
                                out.write(b, 0, len);
                            }
                            input.close();
                            out.flush();
                            out.close();
                            // Commits the timestamp immediately through a new editor rather than
                            // the shared one.
                            sp.edit().putLong(errors.get(srcF), files[0].getTimestamp().getTimeInMillis()).apply();
                            GLog.info("下载完成:" + files[0].getName());
                            ftpClient.completePendingCommand();

                            errorList.add(srcF);
                        } else {
                            GLog.info("file is not find :" + srcF);

                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        // No reconnect happens here, so the later files of this round reuse the
                        // same connection.
                        e.printStackTrace();
                        FtpDownLoad.closeQuietly(input);
                        FtpDownLoad.closeQuietly(out);
                        GLog.info("下载失败:" + files[0].getName());
                    }
                    SystemClock.sleep(100);
                } else {
                    GLog.info("未找到文件:" + srcF);
                    // 遍历结束后再移除，避免遍历中修改集合
                    errorList.add(srcF);
                }
                homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPDATE_NAME, "").sendToTarget();
            }

            for (String log : errorList) {
                errors.remove(log);
            }

    }

    /**
     * 删除目录下所有文件(本方法支持递归调用)
     *
     * @param path 要清空的目录
     */
    public static void deleteAllElementSrc(File path){
        // Deletes everything below path but keeps path itself; each subdirectory is emptied
        // recursively before it is removed, and a path that cannot be listed is left unchanged.
        File[] files = path.listFiles();
        if(files != null && files.length > 0){
            for(File f : files){
                if(f.isFile()){
                    f.delete();
                }else if(f.isDirectory()){
                    deleteAllElementSrc(f);
                    f.delete();
                }
            }
        }
    }

}
