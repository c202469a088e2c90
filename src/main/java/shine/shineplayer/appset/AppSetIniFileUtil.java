/*
 * Reads and rewrites a small key=value settings file at InfoUtil.enterAppIniFilePath, which holds
 * a password value under "pwd" and the app choice under "open_app_index". A caller reads the file
 * into an AppSetInfo, where the stored password lands in oldMd5Pwd, then may set newMd5Pwd and
 * pass the same object back to resaveAppJsFile. The save prefers the new password over the old one
 * and replaces the whole file.
 */
package shine.shineplayer.appset;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import shine.shineplayer.InfoUtil;

public class AppSetIniFileUtil
{
    public static final String IniNamePwd = "pwd";
    public static final String IniNameOpenAppIndex = "open_app_index";

    public static final String VodText = "企业级视频系统";
    public static final String MeetingText = "临时会议预约";
    public static final String ActiveText = "交互式";
    public static final String MapText = "电子地图";

    /**
     * Values stored under open_app_index; JudgeEnterAppThread compares the parsed index against
     * these three to pick what to launch.
     */
    public static final int OpenActive = 0;//打开交互式
    public static final int OpenMeeting = 1;//打开临时会议预约
    public static final int OpenMap = 2;//打开电子地图

    public static final String StateOpen = "1";
    public static final String StateClose = "0";

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public AppSetInfo readEnterAppJsFile()
    {
        AppSetInfo appSetInfo = new AppSetInfo();
        String filePath = InfoUtil.enterAppIniFilePath;
        // A missing file gives null rather than an empty AppSetInfo, so callers must check for
        // null before reading fields.
        if (!new File(filePath).exists())
            return null;

        FileInputStream fileInputStream = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(filePath);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            String str;
            while ((str = reader.readLine()) != null)
            {
                // Unknown keys and lines without '=' are ignored, so an absent key leaves its
                // default (openAppIndex 0, which is OpenActive; oldMd5Pwd null).
                if (!str.contains("="))
                    continue;
                // A line such as "pwd=" splits to a one-element array, so arr[1] throws; a
                // non-numeric index makes parseInt throw. Either way the catch below ends the
                // loop, and the fields parsed so far are returned.
                String[] arr = str.split("=");
                if (arr[0].equals(IniNameOpenAppIndex))
                    appSetInfo.openAppIndex = Integer.parseInt(arr[1]);
                else if (arr[0].equals(IniNamePwd))
                    appSetInfo.oldMd5Pwd = arr[1];

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appSetInfo;
    }


    /**
     * Picks newMd5Pwd when it is non-null, else oldMd5Pwd; for example new null and old "abc"
     * gives pwd=abc. If both are null, the string "null" is written, and a later read returns it
     * as oldMd5Pwd.
     */
    private HashMap<String, String> getMapsByInfo(AppSetInfo srcInfo)
    {
        HashMap<String,String> ret = new HashMap<>();
        if (srcInfo.newMd5Pwd != null)
            ret.put(IniNamePwd, srcInfo.newMd5Pwd);
        else
            ret.put(IniNamePwd, srcInfo.oldMd5Pwd);

        ret.put(IniNameOpenAppIndex, String.valueOf(srcInfo.openAppIndex));
        return ret;
    }


    /**
     * Returns false for null input, a failed file creation or any write error, and true once both
     * entries are written.
     */
    public boolean resaveAppJsFile(AppSetInfo srcInfo)
    {
        if (srcInfo == null)
            return false;

        HashMap<String, String> srcInfoMaps = getMapsByInfo(srcInfo);
        Log.i("info", srcInfoMaps + "==========srcInfoMaps");

        String filePath = InfoUtil.enterAppIniFilePath;
        File fileConfig = new File(filePath);
        boolean fileExists = fileConfig.exists();
        if (!fileExists)
        {
            try {
                // The file is created and its permissions are set through InfoUtil.chmodFileDir
                // only on first save; an existing file keeps its current permissions.
                fileConfig.createNewFile();

                InfoUtil.chmodFileDir(fileConfig);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        try{
            // Opening without append truncates the file, so after a save it holds exactly the two
            // keys, in HashMap iteration order.
            FileOutputStream fOut = new FileOutputStream(filePath);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fOut));
            for (Map.Entry<String, String> entry : srcInfoMaps.entrySet())
            {
                bw.write(entry.getKey() + "=" + entry.getValue());
                bw.newLine();//换行
                // Each entry is flushed as it is written, so nothing is left in the writer's
                // buffer when the streams are closed below.
                bw.flush(); //清空缓冲区
            }

            fOut.close();
            bw.close();

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
