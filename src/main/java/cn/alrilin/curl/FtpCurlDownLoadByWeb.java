/*
 * Downloads one remote file through the native JniCurl wrapper into a ".temp" sibling of the local
 * path, resuming a partial file, checking it against an MD5 and then renaming it into place.
 * downloadFile runs the same JniCurl twice: first a header-only request to learn the remote size,
 * then the real transfer to the same URL. remoteFileSize is static, so every instance sees the
 * size from the most recent header request. Outcomes come back as status strings starting with
 * "success:" or a failure text, while some curl results throw instead. chmodFileDir then opens the
 * permissions on the result.
 */
package cn.alrilin.curl;

import android.os.StatFs;

import java.io.File;

import shine.shineplayer.log.GLog;
import shine.shineplayer.meeting.MD5;

public class FtpCurlDownLoadByWeb {

    /**
     * Size reported by the latest header-only request; shared by all instances because it is
     * static.
     */
    public static long remoteFileSize;

    public String downloadFile(String ftpSrc, String filePath, String localPath, int model, String md5) throws Exception {
        String isSuc = "";
        File srcFile = new File(localPath);

        //如果文件存在并且相等，不用看了。
        if (srcFile.exists() && (md5.equals("-1") || md5.equals(MD5.getMd5ByFile(srcFile)))) {
            isSuc = "success:" + filePath + "==mode:" + model;
            return isSuc;
        }

        String localPathSrc = localPath + ".temp";

        // Once initOnce succeeds, each later exit path calls finishOnce before returning or
        // throwing.
        JniCurl jniCurl = new JniCurl();
        if(jniCurl.initOnce() == 0){
            isSuc = "curl 初始化失败:" + filePath + "=mode:" + model;
            return isSuc;
        }
        jniCurl.setUrl(filePath);
        // The first pass fetches headers only, so the size and free-space checks run before any
        // body bytes are written.
        jniCurl.setOnlyHeader(1);
        int downResult = jniCurl.start();
        if (downResult == 0) {
            remoteFileSize = jniCurl.getRemoteFileSize();
            GLog.info("file.length():" + srcFile.length() + "==" + remoteFileSize);
            // A size of -1 removes any existing local copy and reports success without starting
            // the second transfer.
            if (remoteFileSize == -1) {
                if(srcFile.exists()){
                    srcFile.delete();
                }
                jniCurl.finishOnce();
                isSuc = "success:" + filePath + "==mode:" + model;
                return isSuc;
            }
            // A local copy whose digest differs from md5 is deleted here, before the download
            // replaces it.
            if (srcFile.exists()) {
                String srcMd5 = MD5.getMd5ByFile(srcFile);
                if (!md5.equals(srcMd5)) {
                    //不相等，删除源文件
                    srcFile.delete();
                }
            }
            File file = new File(localPathSrc);
            chmodFileDir(file);
            File outFile = new File(file.getParentFile().getPath());
            if (!outFile.exists()) {
                outFile.mkdirs();
            }
            // Free space on the target directory's volume is available blocks times block size,
            // compared against the remote size; for example 1000 blocks of 4096 bytes give
            // 4,096,000 bytes.
            StatFs statFs = new StatFs(file.getParentFile().getPath());
            float freeSpace = (float) statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
            if (freeSpace < remoteFileSize) {
                jniCurl.finishOnce();
                isSuc = "空间不足:" + filePath + "==mode:" + model;
                return isSuc;
            }

            // Turns header-only mode off again so that the second start() transfers the body into
            // localPathSrc.
            jniCurl.setOnlyHeader(0);

            jniCurl.setUrl(filePath);

            jniCurl.setLocalPath(localPathSrc);

            // A leftover .temp file is resumed: a 4096-byte partial file asks for the range
            // starting at byte 4096.
            if (file.exists()) {
                jniCurl.setRange(file.length());
            }

            // The model sets the static JniCurl.useEPSV flag for every JniCurl; mode 2 also passes
            // "-" to setFtpPort, and other values leave the flag as it was.
            switch (model) {
                case 0:
                    JniCurl.useEPSV = false;
                    break;
                case 1:
                    JniCurl.useEPSV = true;
                    break;
                case 2:
                    JniCurl.useEPSV = true;
                    jniCurl.setFtpPort("-");
                    break;
                default:
                    break;
            }
            downResult = jniCurl.start();
            if (downResult == 0) {
                // Strips the ".temp" suffix, so "/sdcard/a.mp4.temp" becomes "/sdcard/a.mp4".
                String newFile = localPathSrc.substring(0, localPathSrc.lastIndexOf(".temp"));

                // On a digest mismatch the .temp file is removed, so a later call fetches it
                // again from the start.
                if (md5 != null && !"-1".equals(md5)) {
                    if (!md5.equals(MD5.getMd5ByFile(file))) {
                        isSuc = "md5值不对:" + filePath + "==mode:" + model + "==" + md5 + "==当前md5:" + MD5.getMd5ByFile(file);
                        file.delete();
                        jniCurl.finishOnce();
                        return isSuc;
                    }
                }

                // The file is renamed into place only after the digest check passes, so the final
                // path never holds a partial download.
                file.renameTo(new File(newFile));
                chmodFileDir(new File(newFile));
                jniCurl.finishOnce();
                isSuc = "success:" + filePath + "==mode:" + model;
            } else if (downResult == 78) {
                jniCurl.finishOnce();
                isSuc = "failed:" + downResult;
            } else {
                jniCurl.finishOnce();
                throw new Exception("downResult:" + downResult);
            }
        } else if (downResult == 56) {
            jniCurl.finishOnce();
            throw new Exception("connect error:" + downResult);
        } else {
            isSuc = "curl 连接失败:" + filePath + "=mode:" + model;
            jniCurl.finishOnce();
        }

        return isSuc;

    }

    /**
     * Recursively grants read, write and execute to all users, handling a directory's children
     * before the directory itself; a null or empty listing only changes the directory.
     */
    private void chmodFileDir(File file) {
        if (file.isFile()) {
            file.setWritable(true, false);
            file.setReadable(true, false);
            file.setExecutable(true, false);
        } else {
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    chmodFileDir(f);
                }
            }
            file.setWritable(true, false);
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }
    }
}
