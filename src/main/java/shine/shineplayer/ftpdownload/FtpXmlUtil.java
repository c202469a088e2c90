/*
 * Decides which published playlists need downloading by comparing the published directory against
 * the active, normal and vod local directories, then comparing stamp file names.
 */
package shine.shineplayer.ftpdownload;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.xml.StringExecuteUtil;

/**
 * 功能：比较播放列表
 **/
public class FtpXmlUtil {

    public FtpXmlUtil() {
    }

    /**
     * 比较已发布的播放列表与本地的播放列表
     * <p>
     * 本地不存在的播放列表，或时间戳与本地不一致的播放列表，加入下载列表
     *
     * @return newXmlsDownList 需要下载的播放列表名称
     */
    public ArrayList<String> getDownLoadList() {
        ArrayList<String> newXmlsDownList = new ArrayList<>();

        // listFiles gives null for a missing directory, and then an empty list is returned.
        File[] files = new File(InfoUtil.localPublishedXmlFileDir).listFiles();
        boolean isNew = false;
        if (files != null && files.length > 0) {
            for (File file : files) {
                String filename = file.getName();
                // "prog1.xml" gives the name "prog1", which is what gets reported.
                String xmlName = filename.substring(0, filename.lastIndexOf(".xml"));
                File localTroopActiveXmlFile = new File(InfoUtil.localActiveXmlFileDir + filename);
                File localTroopXmlFile = new File(InfoUtil.localXmlFileDir + filename);
                File localVodTroopXmlFile = new File(InfoUtil.localVodXmlFileDir + filename);
                // Counts as new only when the file is in none of the three local directories.
                if (!localTroopActiveXmlFile.exists() && !localTroopXmlFile.exists() && !localVodTroopXmlFile.exists()) {
                    isNew = true;
                }
                Log.i("info","----" + localVodTroopXmlFile.getAbsolutePath() + localVodTroopXmlFile.exists());
                if (isNew) {
                    newXmlsDownList.add(xmlName);
                } else {
                    String pxmlStamp = StringExecuteUtil.findStampFileName(InfoUtil.localPublishedXmlStampFileDir, xmlName);
                    String lxmlStamp = StringExecuteUtil.findStampFileName(InfoUtil.localXmlStampFileDir, xmlName);
                    Log.i("info","pxmlStamp----" + pxmlStamp + "---" + lxmlStamp);
                    // A missing published stamp never triggers a download; a published stamp with
                    // no local stamp does.
                    if (pxmlStamp != null && !pxmlStamp.equals(lxmlStamp)) {
                        newXmlsDownList.add(xmlName);
                    }
                }
                // Reset for each file so one new playlist does not mark the rest.
                isNew = false;
            }
        }
        return newXmlsDownList;
    }

}
