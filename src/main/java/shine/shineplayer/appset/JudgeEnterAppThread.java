/*
 * Decides, when the screen is touched, which program to start, and launches it from a background
 * thread. It first tries any activity registered for a fixed action; only if that start throws
 * does it read the settings file and open the interactive app with the locally stored XML names,
 * the meeting login screen, or the map app. It talks to HomeActivity only through the handler,
 * sending pause, toast and exit messages. A static flag stops two of these threads from running
 * their launch logic at once.
 */
package shine.shineplayer.appset;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.meeting.MeetingLoginActivity;
import shine.shineplayer.meeting.MeetingUtil;

//判断点屏时应进入哪个程序
public class JudgeEnterAppThread extends Thread
{
    private Context context;
    /**
     * Shared by every instance; it is set under the class lock in run and cleared when run
     * finishes.
     */
    public static volatile boolean enteringAppFlag;//当前线程是否在运行
    private Handler handler = null;
    public JudgeEnterAppThread(Handler mHandler, Context context)
    {
        this.handler = mHandler;
        this.context = context;
    }

    @Override
    public void run()
    {
        // The check and the set happen under one lock, so only one of several threads started
        // together gets past this point.
        synchronized (JudgeEnterAppThread.class)
        {
            if (enteringAppFlag)
                return;
            enteringAppFlag = true;
        }

        Intent intent = new Intent();
        intent.setAction("com.alrilin.thirdpartyapp");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Any exception here, such as no activity handling the action, falls through to the
            // settings-based choice below.
            context.startActivity(intent);
        }catch (Exception e){
            AppSetIniFileUtil appSetIniFileUtil = new AppSetIniFileUtil();
            int openAppIndex = 0;
            // readEnterAppJsFile returns null when the file is missing; the resulting exception is
            // caught and the index stays 0, which means OpenActive.
            try {
                openAppIndex = appSetIniFileUtil.readEnterAppJsFile().openAppIndex;
            }catch(Exception e1){
                e1.printStackTrace();
            }
            if (openAppIndex == AppSetIniFileUtil.OpenActive)
            {
                Log.i("info", "响应，判断是否进入交互式");
                ArrayList<String> activeList = getActiveList();
                // The interactive app is opened only if at least one XML file was found; otherwise
                // the touch does nothing.
                if (activeList.size() > 0)
                    enterInterActive(activeList);
            }
            else if (openAppIndex == AppSetIniFileUtil.OpenMeeting)
            {
                // Routes MeetingUtil toast text to HomeActivity as MSG_SHOW_TOAST messages on the
                // handler's thread.
                MeetingUtil meetingUtil = new MeetingUtil()
                {
                    @Override
                    public void showToastInfo(String info)
                    {
                        Message msg = Message.obtain();
                        msg.what = HomeActivity.MSG_SHOW_TOAST;
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }
                };

                // Called before enterMeetingLogin, which asks this same instance for the next
                // meeting time.
                meetingUtil.getMeetingInfoList();
                enterMeetingLogin(meetingUtil);
            }
            else if (openAppIndex == AppSetIniFileUtil.OpenMap)
            {
                Log.i("info", "响应，进入电子地图");
                enterMapApp();
            }
        }

        // Cleared without the lock once the choice is made, while the delayed launches posted
        // below may still be pending, so a new thread can start during that one-second wait.
        enteringAppFlag = false;
    }


    /**
     * Pauses playback first, then opens the login screen. Duration stays 0 and nextTime is passed
     * as null when getNextMeetingTimeInfo returns null.
     */
    private void enterMeetingLogin(MeetingUtil meetingUtil)
    {
        int duration = 0;
        handler.sendEmptyMessage(HomeActivity.MSG_PAUSE);

        String nextTime = meetingUtil.getNextMeetingTimeInfo(0);
        if (nextTime != null)
            duration = meetingUtil.getMeetingDuration(nextTime);

        Intent intent = new Intent(context, MeetingLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("duration", duration);
        intent.putExtra("nextTime", nextTime);
        context.startActivity(intent);
    }


    private void enterMapApp()
    {
        // Runs one second later on the handler's thread; MSG_EXIT is sent only if startActivity
        // did not throw.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.example.digitalmap", "com.example.digitalmap.MainActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(intent);
                    handler.sendEmptyMessage(HomeActivity.MSG_EXIT);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void enterInterActive(ArrayList<String> list)
    {
        // Joins the names with a trailing separator; for example ["lobby","hall"] becomes
        // "lobby|hall|".
        StringBuffer buffer = new StringBuffer();
        for (String item : list)
        {
            buffer.append(item);
            buffer.append("|");
        }
        final String activeData = buffer.toString();
        Log.i("info", "进入交互式---" + activeData);

        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                try {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("cn.interactive", "cn.interactive.activity.SplashActivity");
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.putExtra("active_data", activeData);
                    context.startActivity(intent);
                    handler.sendEmptyMessage(HomeActivity.MSG_EXIT);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    //获得本地的交互式列表
    private ArrayList<String> getActiveList()
    {
        // Returns an empty list when the directory is missing or cannot be listed. Order follows
        // listFiles, so it is not sorted.
        ArrayList<String> activeList = new ArrayList<>();
        String localActiveXmlFileDir = InfoUtil.localActiveXmlFileDir;

        File activeDirFile = new File(localActiveXmlFileDir);
        if (activeDirFile.exists())
        {
            File[] activeFileArray = activeDirFile.listFiles();
            if (activeFileArray != null)
            {
                for (File xmlFile:activeFileArray)
                {
                    String fileName = xmlFile.getName();
                    // indexOf matches ".xml" anywhere in the name, so "lobby.xml" gives "lobby",
                    // and "a.xml.bak" also counts and gives "a".
                    int xmlIndex = fileName.indexOf(".xml");
                    if (xmlIndex < 0)
                        continue;//跳过非xml文件
                    fileName = fileName.substring(0, xmlIndex);
                    activeList.add(fileName);
                }
            }
        }

        return activeList;
    }
}
