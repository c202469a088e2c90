/*
 * Runs a full-screen media terminal. onCreate measures the display, binds the UDP and TCP cast
 * services, builds TaskManager and ElementManager, and binds the socket server service two seconds
 * later. After that, almost everything goes through homeHandler, whose what codes come from
 * services, worker threads and views. Device-specific work is chosen by comparing the literal
 * "no_system" with flavor names, so only the no_system branches run in this build. Camera, face
 * and live-stream overlays are added through WindowManager and removed by closeCamera and
 * stopLive. Results reach the page through ElementManager.loadJsMethod, and onDestroy releases
 * services, readers and players before ending the process.
 */
package shine.shineplayer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.aidl.IAutoPowerOnOffInterfaceService;
import com.android.aidl.IUserInterfaceService;
import com.hisense.hotel.HotelSystemManager;
import com.alrilin.NativeCamera;
import com.alrilin.utilitylib.A64Utility;
import com.ys.myapi.MyManager;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;

import shine.shineplayer.appset.JudgeEnterAppThread;
import shine.shineplayer.cardreader.IdentityInfo;
import shine.shineplayer.cardreader.MingTaiCardReader;
import shine.shineplayer.cardreader.NanJingCardReader;
import shine.shineplayer.cardreader.ReadCardListener;
import shine.shineplayer.cardreader.SocialCardInfo;
import shine.shineplayer.dialog.SmartClassPasswordDialog;
import shine.shineplayer.dialog.SmartClassSettingDialog;
import shine.shineplayer.ftp.FtpBean;
import shine.shineplayer.ftp.UploadBean;
import shine.shineplayer.loading.LoadingView;
import shine.shineplayer.log.GLog;
import shine.shineplayer.phpsync.ScreenCutUtil;
import shine.shineplayer.phpsync.SystemManager;
import shine.shineplayer.play.ElementManager;
import shine.shineplayer.play.ShineKeyEvent;
import shine.shineplayer.serminal.SerialMain;
import shine.shineplayer.server.CameraManagerWithPhoto;
import shine.shineplayer.server.IVLCVideoPlayer;
import shine.shineplayer.server.RTSPVideoService;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.server.UdpServerService;
import shine.shineplayer.setting.MediaSetActivity;
import shine.shineplayer.task.TaskManager;
import shine.shineplayer.update.SmartClassUpdateThread;
import shine.shineplayer.update.UpdateThread;
import shine.shineplayer.usb.printer.UsbPrinterManager;
import shine.shineplayer.view.image.BitmapBgCache;
import shine.shineplayer.view.image.ImageCache;
import shine.shineplayer.view.layout.MyRelayout;
import shine.shineplayer.view.rolltext.TextPlayerThread;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.web.LiveBean;

import startest.ys.com.poweronoff.PowerOnOffManager;

public class HomeActivity extends Activity {
    private static final String EXTRA_KEY_CONFIRM = "android.intent.extra.KEY_CONFIRM";
    private static final String REAL_SHUTDOWN = "android.intent.action.ACTION_REQUEST_SHUTDOWN";

    /**
     * Intent for SocketServerService, set when MSG_START_SERVICE binds it; onDestroy calls
     * stopService only when this has been set.
     */
    Intent socketService;
    /**
     * True from the first Back press in a SMARTCLASS build until keyBackRunnable clears it 2.5 s
     * later; onDestroy launches the external desk activity only while this is false.
     */
    private boolean isQuit = false;
    /**
     * Characters typed since the last Enter key-down; dispatchKeyEvent sends them to the page as
     * onRawInput and then empties the buffer.
     */
    private String readCardTemp = "";

    /**
     * Notification-stream volume restored from the "notice" preference in initData, 3 when nothing
     * was saved.
     */
    public int smartVolume = 3;

    /*关闭app*/
    public static final int MSG_EXIT = 5;
    /*开始播放*/
    public static final int MSG_START_PLAY = 11;
    /*发送下载百分比*/
    public static final int MSG_SEND_TOSERVER = 12;
    /*mp3播放完毕*/
    public static final int MSG_SHINE_SERVICE_mp3_play_complete = 13;
    /*更新网络和地址*/
    public static final int MSG_CHANGE_NETINFO = 14;
    /*更新列表信息*/
    public static final int MSG_CHANGE_LISTINFO = 15;
    /*恢复声音*/
    public static final int MSG_RESUME_SOUND = 16;
    /*停止声音*/
    public static final int MSG_PAUSE_SOUND = 17;

    /*清屏*/
    public static final int MSG_CLEAR = 18;
    /*读取文字*/
    public static final int MSG_PRASE_TEXT = 19;
    /*播放*/
    public static final int MSG_PLAY = 20;
    /*更新失败*/
    public static final int MSG_UPDATE_FAIL = 21;
    /*更新成功*/
    public static final int MSG_UPDATE_SUCCESS = 22;
    /*语音服务更新*/
    public static final int MSG_SPEAK_UPDATE_SUCCESS = 23;
    /*启动后台服务*/
    public static final int MSG_START_SERVICE = 24;
    /*开屏*/
    public static final int MSG_OPEN_SCREEN = 25;
    /*暂停*/
    public static final int MSG_PAUSE = 3;
    /*息屏*/
    public static final int MSG_CLOSE_SCREEN = 26;
    /*唤醒*/
    public static final int MSG_RESUME = 4;
    /*关机*/
    public static final int MSG_SHUTDOWN = 27;
    /*重新解析播放*/
    public static final int MSG_RESTART_PLAY = 28;
    /*拍照*/
    public static final int MSG_OPEN_PICTURE = 29;
    /*开始拍照*/
    public static final int MSG_TAKE_PICTURE = 30;
    /*开摄像头*/
    public static final int MSG_OPEN_CAMERA = 31;
    /*关摄像头*/
    public static final int MSG_CLOSE_CAMERA = 32;
    /*上传文件*/
    public static final int MSG_UPLOAD_FILE = 33;
    /*智能班级设置*/
    public static final int MSG_SMART_SETTING = 34;
    /*开启直播*/
    public static final int MSG_OPEN_LIVE = 35;
    /*关闭直播*/
    public static final int MSG_CLOSE_LIVE = 36;
    /*开启读卡*/
    public static final int MSG_OPEN_READ_CARD = 37;
    /*关闭读卡*/
    public static final int MSG_CLOSE_READ_CARD = 38;
    /*读取usb刷卡传递的id*/
    public static final int MSG_READ_USB_CARD = 39;
    /*发送截屏*/
    public static final int MSG_TAKE_SCREEN = 40;
    /*重启南京读卡器*/
    public static final int MSG_RESTART_NANJINGREADCARD = 41;
    /*投屏播放*/
    public static final int MSG_PLAY_CAST = 42;
    /*停止投屏*/
    public static final int MSG_STOP_CAST = 43;
    /*设置VlcCastActivity*/
    public static final int MSG_SET_VLC_CAST_ACTIVITY = 44;
    /*设置开启人脸*/
    public static final int MSG_OPEN_FACE = 45;
    /*设置关闭人脸*/
    public static final int MSG_CLOSE_FACE = 46;
    /**
     * Carries an Integer pixel height for the rolling text; the handler clamps it to realYSize
     * before calling resetTextView.
     */
    public static final int MSG_TEXT_HEIGHT = 10;
    /*检测完成*/
    public static final int MSG_CHECK_FINISH = 47;
    /*更新进度信息*/
    public static final int MSG_PRO_INFO = 48;
    /*更新名称*/
    public static final int MSG_UPDATE_NAME = 49;
    /*更新SMARTSCLASS成功*/
    public static final int MSG_UPDATE_SMART_CLASS_SUCCESS = 50;
    /*更新SMARTSCLASS失败*/
    public static final int MSG_UPDATE_SMART_CLASS_FAILED = 51;
    /**
     * Opens MediaSetActivity, the same screen the Menu key opens in onKeyUp.
     */
    public static final int MSG_OPEN_MEDIA_SET = 52;


    /**
     * These what codes fill 1 to 10 below the numbered list above, which also uses 3, 4 and 5.
     * homeHandler switches on every code, so a new code must not reuse any value already taken.
     */
    public static final int MSG_SHOW_TOAST = 1;
    public static final int MSG_COMPLETE_DISPLAY_FTP_DOWN = 8;
    public static final int MSG_REMOVE_DISPLAY_FTP_DOWN = 9;
    public static final int MSG_CHANAGE_DISPLAY_FTP_DOWN_PERSENT = 2;
    public static final int MSG_START_TEXT = 6;
    public static final int MSG_STOP_TEXT = 7;

    /**
     * Set when TCPCastService connects; that service is then given homeHandler and started.
     */
    private TCPCastService.TCPCastBinder mTCPCastBinder;

    public TaskManager taskManager;
    public WindowManager windowManager;
    /**
     * Screen width and height in pixels, -1 until onCreate reads DisplayMetrics. Overlay
     * rectangles are scaled from 1920x1080 or 1080x1920 reference coordinates by dividing these
     * values.
     */
    public static float realXSize = -1;
    public static float realYSize = -1;
    public ElementManager elementManager;
    public ShineApp shineApp;
    public SocketServerService.ServiceBinder mBinderService;
    public LibVLC mLibVLC;
    public IVLCVideoPlayer mRTSPVideoService;
    /**
     * RTSP URLs to play; RTSPConnection plays each entry when the RTSP service connects, so
     * callers add URLs before playRTSP binds it.
     */
    public ArrayList<String> rtsps = new ArrayList<>();
    private UsbPrinterManager usbPrinterManager;
    public FlavorsInterface homeFlavors;
    /**
     * Key-ups counted toward the five-press password dialog; cleanCount resets it to 0 once 1.5 s
     * pass after the latest key-up.
     */
    private int count = 0;
    private Disposable cleanCount;

    public SmartClassSettingDialog ssd;
    public static final String baseText = "多媒体终端暂无可播放任务！";
    public boolean isPause;
    public MyRelayout baseView;
    public SerialMain serialMain;
    private SerialMain serialMainSecond;
    /**
     * These vendor managers are assigned only by the matching flavor branch in onCreate, so they
     * stay null with no_system and each use site checks for that.
     */
    public static MyManager myManager;
    public static PowerOnOffManager powerOnOffManager;
    public static HotelSystemManager hotelSManager;
    private int rotation = 0;

    public static boolean haveNetWork;

    public static IAutoPowerOnOffInterfaceService iAutoPowerOnOff;
    public IUserInterfaceService iUserInterfaceService;

    /**
     * Camera manager living inside windowRelativeLayout; non-null while a camera overlay is open.
     */
    public CameraManagerWithPhoto cameraManagerWithPhoto;

    /**
     * Camera overlay window; playLive treats a non-null value as an open camera and closes it
     * before showing a stream.
     */
    private RelativeLayout windowRelativeLayout;

    /**
     * Capture size for NativeCamera frames, 800x600 unless MSettings.ini overrides it; the YV12
     * buffer size and JPEG bounds are derived from these two values.
     */
    public int photoWidth = 800;
    public int photoHeight = 600;
    /**
     * Degrees by which a saved photo is rotated, read from the rotation key of MSettings.ini; 0
     * makes takePicture skip rotation.
     */
    public static int roTing = 0;
    private boolean isTakePicture = false;
    /**
     * Held true while the native capture in takePicture runs on the IO thread; cleared on both
     * success and error.
     */
    public static boolean isTakingPicture = false;
    /**
     * Pending launcher hand-off scheduled by the second Back press; it is disposed before a new
     * one is scheduled, so at most one is pending.
     */
    private Disposable backDisposable;

    /**
     * Posted 2.5 s after the first Back press to close the double-press window.
     */
    private Runnable keyBackRunnable = () -> isQuit = false;

    public static int dpi;

    /**
     * Rotations read from the mediaRotation and videoRotation keys of MSettings.ini; both stay 0
     * when the file lacks them.
     */
    public static int mediaRoT = 0;
    public static int videoRot = 0;

    /**
     * Turns each card-reader result into a getReadCardInfo(...) JavaScript call. With returntype 1
     * the argument is the JSON, the card number and OK joined by @; otherwise it is ",number,OK".
     * For ID 123 with type 0 the page receives getReadCardInfo(',123,OK'). Null results produce no
     * call.
     */
    private ReadCardListener mReadCardListener = new ReadCardListener() {
        @Override
        public void onReadIdSucceed(IdentityInfo identityInfo, int returntype) {
            if (identityInfo != null) {
                GLog.info("identityInfo:" + identityInfo);
                String text = "getReadCardInfo('," + identityInfo.getIDNo() + ",OK')";
                if (returntype == 1) {
                    text = "getReadCardInfo('" + JSON.toJSONString(identityInfo) + "@" + identityInfo.getIDNo() + "@OK')";
                }
                GLog.debug(text);
                elementManager.loadJsMethod(text);
            }
        }

        @Override
        public void onReadSCCSucceed(SocialCardInfo socialCardInfo, int returntype) {
            if (socialCardInfo != null) {
                GLog.info("s:" + socialCardInfo.toString());
                String text = "getReadCardInfo('," + socialCardInfo.getCardNumber() + ",OK')";
                if (returntype == 1) {
                    text = "getReadCardInfo('" + JSON.toJSONString(socialCardInfo) + "@" + socialCardInfo.getCardNumber() + "@OK')";
                }
                GLog.debug(text);
                elementManager.loadJsMethod(text);
            }
        }

        @Override
        public void onReadM1Succeed(String iDNo, int returntype) {
            if (iDNo != null) {
                GLog.info("s:" + iDNo);
                String text = "getReadCardInfo('," + iDNo + ",OK')";
                if (returntype == 1) {
                    // The JSON is built by hand here, so for ID 123 the page receives
                    // getReadCardInfo('{"iDNo":"123"}@123@OK').
                    text = "getReadCardInfo('{\"iDNo\":\"" + iDNo + "\"}@" + iDNo + "@OK')";
                }
                GLog.debug(text);
                elementManager.loadJsMethod(text);
            }

        }

        @Override
        public void onReadResult(int i, String s) {
            GLog.info("onReadResult() called with: code = [" + i + "], msg = [" + s + "]");
        }
    };
    /**
     * MSG_READ_USB_CARD drops any card value equal to this string.
     */
    public String nowCardId = "";

    /**
     * Binding for SocketServerService; on connect the binder receives this activity.
     * mBinderService stays null until then, which is why the delayed start calls check it.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HomeActivity.this.mBinderService = (SocketServerService.ServiceBinder) service;
            try {
                HomeActivity.this.mBinderService.setHomeActivity(HomeActivity.this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * On connect, plays every URL already in rtsps in list order; a RemoteException on one URL is
     * logged and the loop continues with the next.
     */
    private ServiceConnection RTSPConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HomeActivity.this.mRTSPVideoService = IVLCVideoPlayer.Stub.asInterface(service);
            GLog.info("onServiceConnected:" + rtsps.size());
            if (rtsps != null && rtsps.size() > 0) {
                for (String rtsp : rtsps) {
                    try {
                        mRTSPVideoService.playRTSP(rtsp);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Pending 10-second reader restart from MSG_RESTART_NANJINGREADCARD; it is disposed when a
     * newer restart request arrives.
     */
    Disposable njcrDisposable = null;
    /**
     * Hands this activity to the UDP server service once initData has bound it.
     */
    private ServiceConnection UdpConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((UdpServerService.UdpServiceBinder) service).getService().setHomeActivity(HomeActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Parts of the live-stream overlay. playLive creates all three and stopLive removes and nulls
     * them, so a non-null liveView means a stream window is showing.
     */
    private VideoPlayerView liveView;
    private RelativeLayout liveRelayout;
    private Button closeBtn;
    /**
     * Gives homeHandler to TCPCastService before starting it, so the service has the handler from
     * its first message on.
     */
    private ServiceConnection tcpConnect = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mTCPCastBinder = (TCPCastService.TCPCastBinder) service;
            mTCPCastBinder.getTcpCastService().setHandler(homeHandler);
            mTCPCastBinder.getTcpCastService().start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Panel on/off interface used by MSG_OPEN_SCREEN and MSG_CLOSE_SCREEN in the chuangwei flavor;
     * it is null while disconnected, and both cases check for that.
     */
    ServiceConnection CWConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GLog.info("CWConnection connected.");
            iUserInterfaceService = IUserInterfaceService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GLog.info("CWConnection disconnected.");
            iUserInterfaceService = null;
        }
    };

    /**
     * On connect, passes 0 to turn off both automatic power-off and automatic start-up, clearing
     * any earlier schedule; MSG_SHUTDOWN later sets a power-off time and enables it with 1.
     */
    ServiceConnection CWAutoPowerOnOff = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            GLog.info("CWAutoPowerOnOff connected.");
            iAutoPowerOnOff = IAutoPowerOnOffInterfaceService.Stub.asInterface(service);
            try {
                iAutoPowerOnOff.autoPowerOffEnable(0);
                iAutoPowerOnOff.autoStartUpEnable(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            GLog.info("CWAutoPowerOnOff disconnected.");
            iAutoPowerOnOff = null;
        }
    };
    NanJingCardReader nanJingCardReader;

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it is
     * tied to the main looper and every case below runs on the UI thread. The type of msg.obj
     * depends on the case.
     */
    public Handler homeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            GLog.info("msg:" + msg.what + "====" + msg.obj);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    // msg.obj must be a String here; it is shown as a short toast centred on the
                    // screen.
                    String errorMsg = (String) msg.obj;
                    Log.i("info", "错误提示:" + errorMsg);
                    Toast toast = Toast.makeText(HomeActivity.this, errorMsg, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    break;
                case MSG_CHANAGE_DISPLAY_FTP_DOWN_PERSENT:
                    FtpBean ftpBean = ((FtpBean) msg.obj);
                    elementManager.setFtpPersentDisPlay(ftpBean);
                    break;
                case MSG_PAUSE:
                    elementManager.pause();
                    break;
                case MSG_RESUME:
                    elementManager.resume();
                    break;
                case MSG_EXIT:
                    // finish alone would leave the process alive; System.exit(0) ends it
                    // immediately after.
                    HomeActivity.this.finish();
                    System.exit(0);
                    break;
                case MSG_START_TEXT:
                    // A non-empty list starts the rolling text views. A null or empty list clears
                    // the text timers, the parsed text map and the views, so sending an empty list
                    // removes all text.
                    ArrayList items = (ArrayList) msg.obj;
                    if (items != null && items.size() > 0) {
                        elementManager.initTextView(items, windowManager);
                    } else {
                        taskManager.clearTextTaskTimer();
                        taskManager.textXmlMaps.clear();
                        elementManager.stopTextView(true);
                    }
                    break;
                case MSG_STOP_TEXT:
                    elementManager.stopTextView(true);
                    break;
                case MSG_COMPLETE_DISPLAY_FTP_DOWN:
                    elementManager.setCompleteFtpPersentDisPlay();
                    break;
                case MSG_REMOVE_DISPLAY_FTP_DOWN:
                    elementManager.stopDefaultFtpDisPlay();
                    break;
                case MSG_TEXT_HEIGHT:
                    // For example, on a 1920x1080 landscape screen a height of 1200 becomes 1080;
                    // -1 passes through unchanged and resetTextView then ignores it.
                    int ht = ((int) msg.obj);
                    if (ht > realYSize) {
                        ht = (int) realYSize;
                    }
                    resetTextView(ht);
                    break;
                case MSG_START_PLAY:
                    // The first comparison is always false and the second always true, so this
                    // check always runs. A toast warns when the local server-address file is
                    // missing, but playback starts anyway.
                    if ("no_system".equals("m3288") || "no_system".equals("no_system")) {
                        String localNetWork = InfoUtil.localNetWork;
                        File file = new File(localNetWork);
                        GLog.info("file:" + file.exists());
                        if (!file.exists()) {
                            HomeActivity o = HomeActivity.this;
                            HomeActivity.this.runOnUiThread(() -> Toast.makeText(o, "未设置服务器地址", Toast.LENGTH_SHORT).show());
                        }
                    }
                    taskManager.startMedia();
                    break;
                case MSG_SEND_TOSERVER:
                    String percent = (String) msg.obj;
                    elementManager.sendDownLoadPercent(percent);
                    break;
                case MSG_SHINE_SERVICE_mp3_play_complete:
                    String mp3Path = (String) msg.obj;
                    elementManager.playNextMP3(mp3Path);
                    break;
                case MSG_CHANGE_NETINFO:
                    // Assumes mBinderService is already bound, since it is not null-checked here.
                    // Refreshes the system info, restarts the socket service, then restarts
                    // playback.
                    InfoUtil.setSystemInfos();
                    mBinderService.restart();
                    elementManager.startPlay();
                    break;
                case MSG_CHANGE_LISTINFO:
                    InfoUtil.getListInfos();
                    break;
                case MSG_RESUME_SOUND:
                    elementManager.resumeSound();
                    break;
                case MSG_PAUSE_SOUND:
                    elementManager.stopSound();
                    break;
                case MSG_CLEAR:
                    baseView.removeAllViews();
                    break;
                case MSG_PRASE_TEXT:
                    // TextPlayerThread runs on the app's shared thread pool and reports back
                    // through homeHandler.
                    shineApp.threadPool.execute(new TextPlayerThread(homeHandler, HomeActivity.this));
                    break;
                case MSG_PLAY:
                    elementManager.startPlay();
                    break;
                case MSG_UPDATE_FAIL:
                    GLog.info("更新程序失败.");
                    // The first test is false with no_system, so the else path always runs: the
                    // loading view is removed, playback starts at once, and the socket service
                    // starts 5 s later if it is bound by then.
                    if ("no_system".equals("m3288") && BuildConfig.SMARTCLASS) {
                        new SmartClassUpdateThread(HomeActivity.this, homeHandler).start();
                    } else {
                        baseView.removeView(LoadingView.getLoadingView(HomeActivity.this).getView());
                        homeHandler.obtainMessage(MSG_START_PLAY).sendToTarget();
                        homeHandler.postDelayed(() -> {
                            if (null != mBinderService) {
                                mBinderService.start();
                            }
                        }, 1000 * 5);
                    }
                    break;
                case MSG_UPDATE_SUCCESS:
                    if ("no_system".equals("haixin")) {
                        GLog.info("start to install hx mediaplay.");
                        Runnable r = () -> {
                            SystemManager systemManager = new SystemManager();
                            systemManager.RootCommand("pm install -r " + InfoUtil.localUpdate + "shinePlayer.apk" + ";am start shine.shineplayer/.HomeActivity");
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else if ("no_system".equals("haixin55")) {
                        int ic2 = hotelSManager.upgradeAppPackage(InfoUtil.localUpdate + "shinePlayer.apk");
                        GLog.info("install result:" + ic2);
                    } else if ("no_system".equals("m3288")) {
                        Runnable r = () -> {
                            SystemManager systemManager = new SystemManager();
                            systemManager.RootCommand("pm install -r " + InfoUtil.localUpdate + "shinePlayer.apk" + ";am start shine.shineplayer/.HomeActivity");
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else {
                        // Only this path runs with no_system. From API 24 on, the APK is exposed
                        // through the FileProvider authority with a read grant, because file URIs
                        // passed to other apps are refused there; older releases use a plain file
                        // URI with a new task.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String path = InfoUtil.localUpdate + "shinePlayer.apk";
                        File file = new File(path);
                        GLog.info("安装路径==" + InfoUtil.localUpdate + "shinePlayer.apk");
                        if (Build.VERSION.SDK_INT >= 24) {
                            Uri apkUri = FileProvider.getUriForFile(HomeActivity.this, "shine.shineplayer.fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        startActivity(intent);
                    }
                    break;
                case MSG_SPEAK_UPDATE_SUCCESS:
                    // Same choice as MSG_UPDATE_SUCCESS, but for SpeechService.apk and under a
                    // different FileProvider authority; getUriForFile throws if no provider
                    // declares that authority.
                    if ("no_system".equals("haixin")) {
                        Runnable r = () -> {
                            SystemManager systemManager = new SystemManager();
                            systemManager.RootCommand("pm install -r " + InfoUtil.localUpdate + "SpeechService.apk");
                        };
                        Thread thread = new Thread(r);
                        thread.start();
                    } else if ("no_system".equals("haixin55")) {
                        int ic2 = hotelSManager.upgradeAppPackage(InfoUtil.localUpdate + "SpeechService.apk");
                        GLog.info("install SpeechService result:" + ic2);
                    } else if ("no_system".equals("m3288")) {
                        Intent installIntent = new Intent("com.android.lango.installapp");
                        installIntent.putExtra("apppath", InfoUtil.localUpdate + "SpeechService.apk");
                        sendBroadcast(installIntent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        String path = InfoUtil.localUpdate + "SpeechService.apk";
                        File file = new File(path);
                        GLog.info("安装路径==" + InfoUtil.localUpdate + "SpeechService.apk");
                        if (Build.VERSION.SDK_INT >= 24) {
                            Uri apkUri = FileProvider.getUriForFile(HomeActivity.this, "com.iflytek.speechcloud.fileprovider", file);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                        }
                        startActivity(intent);
                    }
                    break;
                // Sent 2 s after initData. Binding is asynchronous, so mBinderService is set only
                // later, in connection.onServiceConnected.
                case MSG_START_SERVICE:
                    try {
                        socketService = new Intent(HomeActivity.this, SocketServerService.class);
                        HomeActivity.this.bindService(HomeActivity.this.socketService, HomeActivity.this.connection, BIND_AUTO_CREATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_OPEN_SCREEN:
                    GLog.info("设置开屏");
                    // With no_system every flavor test fails and the last test negates equality
                    // with no_system, so only resumeSound runs; the screen itself is not switched.
                    elementManager.resumeSound();
                    if ("no_system".equals("haixin") && myManager != null) {
                        myManager.turnOnBacklight();
                    } else if ("no_system".equals("haixin55") && hotelSManager != null) {
                        hotelSManager.shutdownScreen(0);
                    } else if ("no_system".equals("chuangwei")) {
                        if (iUserInterfaceService != null) {
                            try {
                                iUserInterfaceService.setPanelOnOff(true);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("no_system".equals("m3288")) {
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.exitsleep");
                        sendBroadcast(intent1);
                    } else if (!"no_system".equals("no_system")) {
                        A64Utility a64 = new A64Utility();
                        a64.OpenScreen();
                    }
                    break;
                case MSG_CLOSE_SCREEN:
                    // As with MSG_OPEN_SCREEN, only the sound stops in this build; no backlight,
                    // panel or broadcast branch matches.
                    elementManager.stopSound();
                    if ("no_system".equals("haixin") && myManager != null) {
                        myManager.turnOffBacklight();
                    } else if ("no_system".equals("haixin55") && hotelSManager != null) {
                        hotelSManager.shutdownScreen(2);
                    } else if ("no_system".equals("chuangwei")) {
                        if (iUserInterfaceService != null) {
                            try {
                                iUserInterfaceService.setPanelOnOff(false);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("no_system".equals("m3288")) {
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.gotosleep");
                        sendBroadcast(intent1);
                    } else if (!"no_system".equals("no_system")) {
                        A64Utility a64 = new A64Utility();
                        a64.CloseScreen();
                    }
                    GLog.info("设置关屏");
                    break;
                case MSG_SHUTDOWN:
                    GLog.info("设置关机");
                    // Clears all playback first; with no_system none of the power branches match,
                    // so nothing else happens.
                    elementManager.clearAllPlay();
                    if ("no_system".equals("haixin") && myManager != null) {
                        powerOnOffManager.shutdown();
                    } else if ("no_system".equals("haixin55") && hotelSManager != null) {
                        hotelSManager.shutdownScreen(2);
                    } else if ("no_system".equals("chuangwei")) {
                        if (iAutoPowerOnOff != null) {
                            try {
                                // Schedules power-off three minutes ahead as a zero-padded HH:mm
                                // string. At 23:58, Calendar.add rolls over to 00:01 of the next
                                // day and the string becomes "00:01".
                                Date date = new Date();
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(date);
                                calendar.add(Calendar.MINUTE, 3);
                                String showHour = calendar.get(Calendar.HOUR_OF_DAY) + "";
                                showHour = showHour.length() < 2 ? "0" + showHour : showHour;
                                String showMin = calendar.get(Calendar.MINUTE) + "";
                                showMin = showMin.length() < 2 ? "0" + showMin : showMin;
                                iAutoPowerOnOff.setPowerOffTime(showHour + ":" + showMin);
                                iAutoPowerOnOff.autoPowerOffEnable(1);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if ("no_system".equals("m3288")) {
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.exitsleep");
                        sendBroadcast(intent1);
                    } else if (!"no_system".equals("no_system")) {
                        // SystemClock.sleep takes milliseconds, so this is a 2 ms pause before the
                        // shutdown call.
                        SystemClock.sleep(2);
                        A64Utility a64 = new A64Utility();
                        a64.Shutdown();
                    }
                    break;
                case MSG_RESTART_PLAY:
                    // Re-parses the task XML, which rebuilds the playlist and restarts playback.
                    taskManager.parseXml();
                    break;
                case MSG_OPEN_PICTURE:
                    break;
                case MSG_PRO_INFO:
                    String pro = (String) msg.obj;
                    // LoadingView is fetched per call with this activity, so progress text goes to
                    // the loading overlay currently shown.
                    LoadingView.getLoadingView(HomeActivity.this).onProUpdate(pro);
                    break;
                case MSG_UPDATE_NAME:
                    String name = (String) msg.obj;
                    LoadingView.getLoadingView(HomeActivity.this).onBehindUpdate(name);
                    break;
                case MSG_TAKE_PICTURE:
                    String info = (String) msg.obj;
                    takePicture(info);
                    break;
                case MSG_OPEN_CAMERA:
                    // msg.obj is cast to int[], but the rectangle comes from fixed reference
                    // coordinates scaled to the screen. Portrait example on 720x1280: rX = rY =
                    // 0.667, giving x 160, y 296, width 433 and height 640.
                    int[] positions = (int[]) msg.obj;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        float rX = realXSize / 1080F;
                        float rY = realYSize / 1920F;
                        openMediaCamera((int) (240 * rX), (int) (445 * rY), (int) (650 * rX), (int) ((960 * rY)));
                    } else {
                        float rX = realXSize / 1920F;
                        float rY = realYSize / 1080F;
                        // The m3288 offsets never apply here; landscape always uses the reference
                        // box 720, 180, 480, 643.
                        if ("no_system".equals("m3288")) {
                            openMediaCamera((int) (710 * rX), (int) (155 * rY), (int) (480 * rX), (int) ((643 * rY)));
                        } else {
                            openMediaCamera((int) (720 * rX), (int) (180 * rY), (int) (480 * rX), (int) ((643 * rY)));
                        }
                    }
                    break;
                case MSG_CLOSE_CAMERA:
                    GLog.info("MSG_CLOSE_CAMERA start");
                    closeCamera();
                    break;
                case MSG_UPLOAD_FILE:
                    UploadBean ubx = (UploadBean) msg.obj;
                    // The upload runs on a new thread. filter drops the bean when updateFile
                    // returns false, so a failed upload produces no toast and no page call. Back
                    // on the main thread, .jpg uploads finish silently and other files notify the
                    // page with a fileUpload success message.
                    Flowable.just(ubx).subscribeOn(Schedulers.newThread()).filter(uploadBean -> {
                        ScreenCutUtil screenCut = new ScreenCutUtil(shineApp, HomeActivity.this);
                        return screenCut.updateFile(uploadBean.src, uploadBean.path, uploadBean.type);
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(bean -> {
                        if (!bean.path.contains(".jpg")) {
                            Toast.makeText(HomeActivity.this, "上传" + bean + "文件完成.", Toast.LENGTH_SHORT).show();
                            GLog.info("上传" + bean + "文件完成.");
                            String text = "android('{\"name\":\"" + bean.path + "\",\"action\":\"fileUpload\",\"content\":\"success\"}')";
                            elementManager.loadJsMethod(text);
                        }
                    }, Throwable::printStackTrace);
                    break;
                case MSG_SMART_SETTING:
                    // A new dialog is created for every message; ssd always refers to the latest
                    // one.
                    ssd = new SmartClassSettingDialog(HomeActivity.this, R.style.UsbSelecterDialog);
                    ssd.show();
                    break;
                case MSG_OPEN_LIVE:
                    LiveBean liveBean = (LiveBean) msg.obj;
                    // An explicit liveBean.array is used as reference coordinates; otherwise
                    // playLive(path) picks a default box for the current orientation.
                    if (liveBean.array != null) {
                        playLive(liveBean.path, liveBean.array);
                    } else {
                        playLive(liveBean.path);
                    }
                    break;
                case MSG_CLOSE_LIVE:
                    stopLive();
                    break;
                case MSG_OPEN_READ_CARD:
                    GLog.info("MSG_OPEN_READ_CARD.......");
                    // Re-initialises the MingTai reader and attaches mReadCardListener, so its
                    // results reach the page as getReadCardInfo calls.
                    MingTaiCardReader.getInstance().init(HomeActivity.this);
                    MingTaiCardReader.getInstance().setReadCardListener(mReadCardListener);
                    break;
                case MSG_CLOSE_READ_CARD:
                    break;
                case MSG_READ_USB_CARD:
                    String cardInfo = (String) msg.obj;
                    // return ends handleMessage just as break would. A value equal to nowCardId is
                    // not sent again; any other value reaches the page as
                    // getReadCardInfo('value,0,0').
                    if (nowCardId.equals(cardInfo)) {
                        return;
                    }
                    String readCardInfos = "getReadCardInfo('" + cardInfo + ",0,0')";
                    elementManager.loadJsMethod(readCardInfos);
                    break;
                case MSG_TAKE_SCREEN:
                    String path = (String) msg.obj;
                    ShineApp app = HomeActivity.this.shineApp;
                    ScreenCutUtil screenCutUtil = new ScreenCutUtil(app, HomeActivity.this);
                    screenCutUtil.upToFtpScreencutFile(path);
                    break;
                case MSG_RESTART_NANJINGREADCARD:
                    GLog.info("MSG_RESTART_NANJINGREADCARD");
                    // Cancels any restart still waiting, destroys the current reader, and opens a
                    // new one after 10 s. delay runs on RxJava's computation scheduler, so the new
                    // reader is created and opened off the main thread.
                    if (njcrDisposable != null) {
                        njcrDisposable.dispose();
                    }
                    if (nanJingCardReader != null) {
                        nanJingCardReader.onDestroy();
                        nanJingCardReader = null;
                    }
                    HomeActivity o = HomeActivity.this;
                    njcrDisposable = Flowable.just("").delay(10, TimeUnit.SECONDS).subscribe(s -> {
                        GLog.info("reStart nanJingCardReader.");
                        o.nanJingCardReader = new NanJingCardReader(o);
                        o.nanJingCardReader.open();
                    }, throwable -> throwable.printStackTrace());
                    break;
                case MSG_PLAY_CAST:
                    // Stops normal playback, then starts VlcCastActivity as a new task with the
                    // cast paths in its "flag" extra. MSG_SET_VLC_CAST_ACTIVITY stores the running
                    // instance so MSG_STOP_CAST can finish it.
                    if (elementManager != null) {
                        elementManager.stopPlay();
                    }
                    String paths = (String) msg.obj;
                    HomeActivity o1 = HomeActivity.this;
                    Flowable.just(paths).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                        Intent intent = new Intent(o1, VlcCastActivity.class);
                        intent.putExtra("flag", paths);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        o1.startActivity(intent);
                    });
                    break;
                case MSG_STOP_CAST:
                    // Finishes the cast activity if one has been registered, then re-parses the
                    // task XML to resume normal playback.
                    if (vlcCastActivity != null) {
                        vlcCastActivity.finish();
                    }
                    taskManager.parseXml();
                    break;
                case MSG_SET_VLC_CAST_ACTIVITY:
                    vlcCastActivity = (VlcCastActivity) msg.obj;
                    break;
                case MSG_OPEN_FACE:
                    // Scales the page's [x, y, width, height] in place, from 1920x1080 when the
                    // screen is wider than tall and from 1080x1920 otherwise. On a 960x540 screen,
                    // [600, 340, 400, 300] becomes [300, 170, 200, 150]. The 340-to-320 adjustment
                    // applies only to m3288, so it never runs here.
                    int[] positions2 = (int[]) msg.obj;
                    GLog.info("realXSize:" + realXSize + " realYSize:" + realYSize);
                    if ("no_system".equals("m3288") && positions2[1] == 340) {
                        positions2[1] = 320;
                    }
                    if (realXSize > realYSize) {
                        float rX = realXSize / 1920F;
                        float rY = realYSize / 1080F;
                        GLog.info("rX:" + rX);
                        GLog.info("rY:" + rY);
                        positions2[0] = (int) (positions2[0] * rX);
                        positions2[1] = (int) (positions2[1] * rY);
                        positions2[2] = (int) (positions2[2] * rX);
                        positions2[3] = (int) (positions2[3] * rY);
                    } else {
                        float rX = realXSize / 1080F;
                        float rY = realYSize / 1920F;
                        positions2[0] = (int) (positions2[0] * rX);
                        positions2[1] = (int) (positions2[1] * rY);
                        positions2[2] = (int) (positions2[2] * rX);
                        positions2[3] = (int) (positions2[3] * rY);
                    }
                    GLog.info("array:" + Arrays.toString(positions2));
                    homeFlavors.openFace(positions2[0], positions2[1],
                            positions2[2], positions2[3]);
                    break;
                case MSG_CLOSE_FACE:
                    homeFlavors.closeFace();
                    break;
                case MSG_CHECK_FINISH:
                    // Starts UpdateThread once the check has finished, handing it homeHandler.
                    new UpdateThread(HomeActivity.this, homeHandler).start();
                    break;
                case MSG_UPDATE_SMART_CLASS_FAILED:
                    GLog.info("更新SMARTCLASS程序失败.");
                    // Same recovery as the non-m3288 path of MSG_UPDATE_FAIL: remove the loading
                    // view, start playback now, and start the socket service after 5 s.
                    baseView.removeView(LoadingView.getLoadingView(HomeActivity.this).getView());
                    homeHandler.obtainMessage(MSG_START_PLAY).sendToTarget();
                    homeHandler.postDelayed(() -> {
                        if (null != mBinderService) {
                            mBinderService.start();
                        }
                    }, 1000 * 5);

                    break;
                case MSG_UPDATE_SMART_CLASS_SUCCESS:
                    // Acts only in SMARTCLASS builds; otherwise the message is ignored and the
                    // loading view stays up.
                    if (BuildConfig.SMARTCLASS) {
                        GLog.info("更新SMARTCLASS程序成功.");
                        baseView.removeView(LoadingView.getLoadingView(HomeActivity.this).getView());
                        homeHandler.obtainMessage(MSG_START_PLAY).sendToTarget();
                        homeHandler.postDelayed(() -> {
                            if (null != mBinderService) {
                                mBinderService.start();
                            }
                        }, 1000 * 5);
                    }
                    break;
                case MSG_OPEN_MEDIA_SET:
                    Intent intent7=new Intent();
                    intent7.setClass(HomeActivity.this,MediaSetActivity.class);
                    startActivity(intent7);
                    break;
            }
        }
    };


    final void resetTextView(final int ht) {
        // -1 means there is no height to apply; any other value is used only when the text frame
        // already exists.
        if (ht == -1) {
            return;
        }
        if (elementManager.textFrameLayout != null) {
            elementManager.textFrameLayout.setTextRollHeight(ht);
        }
    }

    /***
     * 加载主视图
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shineApp = ((ShineApp) getApplication());
        homeFlavors = new Flavors();
        // None of these three flavor tests match no_system, so no vendor manager is created and no
        // extra services are bound.
        if ("no_system".equals("haixin")) {
            myManager = MyManager.getInstance(this);
            myManager.bindAIDLService(this);
            powerOnOffManager = PowerOnOffManager.getInstance(this);
            powerOnOffManager.clearPowerOnOffTime();
        } else if ("no_system".equals("haixin55")) {
            hotelSManager = new HotelSystemManager(this);
        } else if ("no_system".equals("chuangwei")) {
            /*绑定自动关机的服务*/
            Intent intent2 = new Intent();
            intent2.setClassName("com.skyworth.skygz.timeSync", "com.skyworth.skygz.timeSync.ShutDownListener");
            bindService(intent2, CWAutoPowerOnOff, BIND_AUTO_CREATE);
            Intent intent = new Intent();
            intent.setClassName("com.skygz.interfaces", "com.skygz.interfaces.SkyInterfaceCallService");
            bindService(intent, CWConnection, BIND_AUTO_CREATE);
        }

        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title request above must come before initView calls setContentView, or Android
        // throws, so these window calls stay ahead of initView.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size measured once at start-up; every overlay scaling and the MSG_TEXT_HEIGHT
        // clamp rely on these values.
        realXSize = dm.widthPixels;
        realYSize = dm.heightPixels;
        dpi = dm.densityDpi;
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        GLog.info("realXSize:" + realXSize + "----" + realYSize);
        InfoUtil.doFile(this);
        isPause = false;
        //图片缓存单例模式
        ImageCache.getInstance().setContext(this);
        // initData creates taskManager and elementManager, which startText and most handler cases
        // use, so it must run before startText; shineApp receives the handler only after both
        // exist.
        initView();
        initData();
        startText();
        shineApp.setHandler(homeHandler);
        // Both tests pass with no_system, so the socket service starts 5 s after launch if binding
        // has completed by then; otherwise this call is skipped.
        if (!"no_system".contains("haixin") && !"no_system".equals("m3288")) {
            homeHandler.postDelayed(() -> {
                if (null != mBinderService) {
                    mBinderService.start();
                }
            }, 1000 * 5);
        }
        // The first test is true with no_system and m3288 does not match, so no serial port, USB
        // printer or card reader is opened here. As a result, openDoor and closeDoor do nothing
        // and the aidl printer calls return -1.
        if ("no_system".equals("no_system") || "no_system".equals("haixin") || "no_system".equals("haixin55") || "no_system".equals("chuangwei") || "no_system".equals("m3288")) {
            //串口读取
            if ("no_system".equals("m3288")) {
                serialMain = new SerialMain("/dev/ttyS4", 115200, this);
                serialMain.startReadThread();
            }
        } else {
            if ("no_system".equals("xyr")) {
                serialMain = new SerialMain("/dev/ttyS4", 115200, this);
            } else {
                serialMain = new SerialMain("/dev/ttyS4", 9600, this);
            }
            serialMain.startReadThread();
            if ("no_system".equals("haozhuanye") || BuildConfig.SMARTCLASS) {
                serialMainSecond = new SerialMain("/dev/ttyS3", 9600, this);
                serialMainSecond.startReadThread();
            }
            usbPrinterManager = new UsbPrinterManager(this);
            usbPrinterManager.initUSB(this);

            if ("no_system".equals("nanJing")) {
                nanJingCardReader = new NanJingCardReader(this);
                nanJingCardReader.open();
            } else {
                MingTaiCardReader.getInstance().init(this);
                MingTaiCardReader.getInstance().setReadCardListener(mReadCardListener);
            }
        }
        // windowManager is assigned only here, at the end of onCreate; the overlay code checks it
        // for null before adding views.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // observeOn(io) moves the root chmod of /dev/video0 to an IO thread, so su does not block
        // the main thread.
        Flowable.just("chmod 777 /dev/video0").observeOn(Schedulers.io()).subscribe(s -> new SystemManager().RootCommand(s));
        homeFlavors.init(HomeActivity.this);
    }

    /**
     * Destroys the camera manager and removes its overlay window; a repeated call does nothing
     * more, since each part is null-checked and cleared.
     */
    public void closeCamera() {
        GLog.info("closeCamera start");
        isTakePicture = false;
        if (null != cameraManagerWithPhoto) {
            cameraManagerWithPhoto.onDestroy();
        }
        if (null != windowRelativeLayout) {
            windowManager.removeView(windowRelativeLayout);
            windowRelativeLayout = null;
        }
        cameraManagerWithPhoto = null;
    }


    /**
     * Only dismisses the camera view; unlike closeCamera, it leaves both the overlay window and
     * the manager in place.
     */
    public void unShowCamera() {
        if (null != cameraManagerWithPhoto) {
            cameraManagerWithPhoto.dismiss();
        }
    }

    /**
     * 拍照保存为jpg，完成后通知网页
     */
    public void takePicture(final String name) {
        GLog.info("homeFlavors.isOpenFace():" + homeFlavors.isOpenFace());
        // With face mode on, the flavors class takes the photo; otherwise a frame is grabbed
        // natively on an IO thread, saved as JPEG and reported to the page.
        if (homeFlavors.isOpenFace() || "no_system".equals("m3288")) {
            homeFlavors.takePicture(name);
        } else {
            HomeActivity o = HomeActivity.this;
            Flowable.just(name).subscribeOn(Schedulers.io()).map(s -> {
                isTakingPicture = true;
                NativeCamera camera = new NativeCamera();
                // YV12 needs 1.5 bytes per pixel: 800x600 gives 480000 luma bytes plus two
                // 120000-byte chroma planes, 720000 in all.
                int size = photoWidth * photoHeight;
                byte[] yv12 = new byte[(int) (1.5 * size)];
                // The native result is only logged; conversion and saving go ahead whatever it
                // returns.
                int result = camera.takePhoto(photoWidth, photoHeight, yv12, yv12.length);
                GLog.info("result:" + result);
                byte[] nv12 = YV12toNV21(yv12, new byte[yv12.length], photoWidth, photoHeight);
                File file = new File("/sdcard/assets/img/pictures/");
                if (!file.exists()) {
                    file.mkdirs();
                    file.canExecute();
                    file.canRead();
                    file.canWrite();
                }
                // Rejects names that resolve outside the pictures folder before any file is
                // opened.
                checkPictureName(s);
                FileOutputStream fos = new FileOutputStream("/sdcard/assets/img/pictures/" + s + ".jpg");
                try {
                    fos.write(NV21toJPEG(nv12, photoWidth, photoHeight));
                    fos.flush();
                } finally {
                    fos.close();
                }

                GLog.info("start rotate picture.");
                // Rotation rewrites the saved file in place, and only when roTing is non-zero.
                if (roTing != 0) {
                    o.rotatePicture("/sdcard/assets/img/pictures/" + s + ".jpg");
                }
                GLog.info("takePicture endTime:" + System.currentTimeMillis());
                return s;
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
                elementManager.loadJsMethod("android('{\"name\":\"" + s + "\",\"action\":\"takePicture\",\"content\":\"finish\"}')");
                isTakingPicture = false;
            }, throwable -> {
                throwable.printStackTrace();
                isTakingPicture = false;
            });


        }
    }

    /**
     * Resolves both paths canonically, collapsing ".." and links, and requires the target to lie
     * strictly below the base. Name "a" gives .../pictures/a.jpg and passes; "../a" resolves to
     * /sdcard/assets/img/a.jpg, which lacks the base prefix plus separator, so IOException is
     * thrown.
     */
    private static void checkPictureName(String name) throws IOException {
        File base = new File("/sdcard/assets/img/pictures/").getCanonicalFile();
        File target = new File(base, name + ".jpg").getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("invalid picture name: " + name);
        }
    }

    /**
     * Copies the width*height luma plane unchanged, then interleaves the two quarter-size chroma
     * planes: byte i of the second plane goes to even offsets and byte i of the first to odd
     * offsets. For 800x600, frameSize is 480000 and qFrameSize 120000, so output[480000+2i] =
     * input[600000+i] and output[480001+2i] = input[480000+i]. Both arrays need at least
     * 1.5*frameSize bytes.
     */
    public static byte[] YV12toNV21(byte[] input, byte[] output, int width, int height) {
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;
        System.arraycopy(input, 0, output, 0, frameSize);
        for (int i = 0; i < qFrameSize; i++) {
            output[frameSize + i * 2] = input[frameSize + i + qFrameSize];
            output[frameSize + i * 2 + 1] = input[frameSize + i];
        }
        return output;
    }

    /**
     * Compresses the whole frame at JPEG quality 50; null strides make YuvImage assume tightly
     * packed rows.
     */
    public static byte[] NV21toJPEG(byte[] nv21, int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        yuv.compressToJpeg(new Rect(0, 0, width, height), 50, out);
        return out.toByteArray();
    }

    /**
     * Reads a frame from a dump file instead of the native camera. It polls every 50 ms until
     * /sdcard/fb1_yuv0.bin exists and holds at least one YV12 frame, waits 100 ms more, then reads
     * the whole file, blocking the calling thread until the file appears.
     */
    private String makeJPEG(String name) throws Exception {
        GLog.info("detectOpenGLES20:" + detectOpenGLES20(this));
        long startTime = System.currentTimeMillis();
        GLog.info("takePicture startTime:" + startTime);
        File file = new File("/sdcard/fb1_yuv0.bin");
        GLog.info("file.exists:" + file.exists());
        int size = photoWidth * photoHeight;
        byte[] yv12 = new byte[(int) (1.5 * size)];
        while (!file.exists() || file.length() < yv12.length) {
            SystemClock.sleep(50);
        }
        SystemClock.sleep(100);
        GLog.info("file:" + file.length());
        GLog.info("file.exists:" + file.exists());
        // The buffer is resized to the file's length, so a longer file is read in full while the
        // conversion uses only its first frame.
        yv12 = new byte[(int) file.length()];
        FileInputStream inputSteam = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(inputSteam);
        byte[] tmp = new byte[1024];
        int len = 0;
        int total = 0;
        while ((len = bis.read(tmp)) != -1) {
            System.arraycopy(tmp, 0, yv12, total, len);
            total += len;
        }
        GLog.info("yv12 length:" + total);
        bis.close();
        inputSteam.close();
        byte[] nv12 = YV12toNV21(yv12, new byte[yv12.length], photoWidth, photoHeight);
        File file1 = new File("/sdcard/assets/img/pictures/");
        if (!file1.exists()) {
            file1.mkdirs();
            file1.canExecute();
            file1.canRead();
            file1.canWrite();
        }
        checkPictureName(name);
        FileOutputStream fos = new FileOutputStream("/sdcard/assets/img/pictures/" + name + ".jpg");
        fos.write(NV21toJPEG(nv12, photoWidth, photoHeight));
        fos.flush();
        fos.close();

        GLog.info("start rotate picture.");
        // Unlike takePicture, rotation here depends on a portrait screen, not on roTing being
        // non-zero; the angle is still roTing.
        if (realYSize > realXSize) {
            rotatePicture("/sdcard/assets/img/pictures/" + name + ".jpg");
        }
        long endTime = System.currentTimeMillis();
        GLog.info("takePicture endTime:" + endTime);

        return name;
    }

    /**
     * Decodes the JPEG, rotates it by roTing degrees with filtering, and overwrites the same file
     * at quality 100; both bitmaps are recycled before the stream is closed.
     */
    private void rotatePicture(String jpegName) throws Exception {
        Matrix matrix = new Matrix();
        matrix.postRotate(roTing, photoWidth, photoHeight);
        Bitmap newBitmap;
        Bitmap bitmap = BitmapFactory.decodeFile(jpegName);
        newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (newBitmap == null) {
            GLog.info("newBitmap is null.");
            return;
        }
        FileOutputStream fos = new FileOutputStream(jpegName);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        bitmap.recycle();
        newBitmap.recycle();
        fos.flush();
        fos.close();
    }


    public boolean detectOpenGLES20(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }

        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower,
        // so 0x20000 means 2.0 and any newer version compares greater.
        return (info.reqGlEsVersion >= 0x20000);
    }

    /**
     * Replaces any existing camera overlay. The old manager is destroyed and its window removed,
     * then a new TYPE_TOAST window is added at x, y with the given size, anchored top-left and not
     * focusable, so touches outside it reach the activity.
     */
    public void openMediaCamera(final int x, final int y, final int width, final int height) {
        GLog.info("openMediaCamera: start");
        isTakePicture = false;
        if (null != cameraManagerWithPhoto) {
            cameraManagerWithPhoto.onDestroy();
        }
        if (null != windowRelativeLayout) {
            windowManager.removeView(windowRelativeLayout);
        }
        windowRelativeLayout = new RelativeLayout(this);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        /*窗口坐标*/
        wmParams.x = x;
        wmParams.y = y;
        wmParams.width = width;
        wmParams.height = height;
        /*窗口类型*/
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        /*背景透明*/
        wmParams.format = PixelFormat.RGBA_8888;
        /*左上角定位*/
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        /*不抢焦点，窗口外的触摸可穿透*/
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (windowManager != null) {//创建窗口
            windowManager.addView(windowRelativeLayout, wmParams);
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
        HomeActivity o = HomeActivity.this;
        // The manager is created on the main thread. After a 1 s delay on the computation
        // scheduler, control returns to the main thread to open the camera; the null check covers
        // closeCamera running during that second.
        Flowable.just("").subscribeOn(AndroidSchedulers.mainThread()).map(s -> {
            cameraManagerWithPhoto = new CameraManagerWithPhoto(o, windowRelativeLayout, rlp);
            return "";
        }).delay(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            GLog.info("openCamera........3");
            if (cameraManagerWithPhoto != null) {
                cameraManagerWithPhoto.openCamera(width, height);
            }
        }, Throwable::printStackTrace);
    }

    public void startRecorder(String name) {
        if (null != cameraManagerWithPhoto) {
            // Output always goes to /sdcard/assets/video/test.mp4, whatever name is passed;
            // nothing is recorded without an open camera manager.
            cameraManagerWithPhoto.startReVideo("/sdcard/assets/video/test.mp4");
        }
    }

    public void stopRecorder() {
        if (null != cameraManagerWithPhoto) {
            cameraManagerWithPhoto.stopReVideo();
        }
    }

    private void setScreenMode(int paramInt) {
        try {
            // Writes the system-wide brightness mode; a refused write, such as one without
            // settings permission, is only logged.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, paramInt);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GLog.info("onPause");
        // isPause mirrors the activity state; onResume clears it and resumes the same elements.
        isPause = true;
        elementManager.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GLog.info("onResume");
        isPause = false;
        elementManager.resume();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        GLog.info("dispatchKeyEvent:" + event.getKeyCode());
        // In SMARTCLASS builds, Back never reaches the default handling. The first press opens a
        // 2.5 s window; a second press inside it re-enables launcher3 through root and, 5 s later,
        // starts that launcher and sends this task to the back.
        if (event.getKeyCode() == ShineKeyEvent.KEY_BACK && BuildConfig.SMARTCLASS) {
            if (isQuit) {
                Toast.makeText(HomeActivity.this, "3秒后退出程序", Toast.LENGTH_SHORT).show();
                if (backDisposable != null) {
                    backDisposable.dispose();
                }
                HomeActivity o = HomeActivity.this;
                backDisposable = Flowable.just("").map(s -> {
                    SystemManager systemManager = new SystemManager();
                    systemManager.RootCommand("pm enable com.android.launcher3");
                    return s;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).delay(5, TimeUnit.SECONDS).subscribe(s -> {
                    // 要启动的Activity所在的包名和类名
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    o.startActivity(intent);
                    o.moveTaskToBack(true);
                }, throwable -> throwable.printStackTrace());

            } else {
                isQuit = true;
                homeHandler.removeCallbacks(keyBackRunnable);
                homeHandler.postDelayed(keyBackRunnable, 2500);
                Toast.makeText(HomeActivity.this, "再次按下退出程序", Toast.LENGTH_SHORT).show();
            }

            // Returning false without calling super keeps Back from finishing the activity.
            return false;
        }
        // Printable characters are buffered on each key-down, and Enter sends the buffer to the
        // page: typing 1, 2, 3 then Enter calls onRawInput('123'). Keys with no Unicode character,
        // such as Shift, add nothing, and every key still goes on to normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                if (event.getUnicodeChar() != 0) {
                    readCardTemp = readCardTemp + String.valueOf((char) event.getUnicodeChar());
                }
            } else {
                String command = "onRawInput('" + readCardTemp + "')";
                elementManager.loadJsMethod(command);
                readCardTemp = "";
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        GLog.info("keyCode:" + keyCode);
        // Key code 88 runs three MingTaiCardReader reads with one shared ReadCardInfo; the fields
        // set after the second read apply to the third.
        if (keyCode == 88) {
            MingTaiCardReader.ReadCardInfo readCardInfo = MingTaiCardReader.getInstance().new ReadCardInfo();
            readCardInfo.readNeedCode = true;
            readCardInfo.count = 20;
            MingTaiCardReader.getInstance().read(1, readCardInfo);
            MingTaiCardReader.getInstance().read(2, readCardInfo);
            readCardInfo.addr = 0;
            readCardInfo.nSector = 0;
            readCardInfo.type = 0;//ReadCardInfo.TYPE_SIZE 0用4字节
            readCardInfo.key = "FFFFFFFFFFFF";//16进制
            MingTaiCardReader.getInstance().read(3, readCardInfo);
        }

        // The first test is true with no_system, so Menu always opens MediaSetActivity and returns
        // before the press counter below.
        if (("no_system".equals("no_system") || "no_system".contains("haixin") || "no_system".equals("chuangwei") || "no_system".equals("m3288")) && keyCode == KeyEvent.KEYCODE_MENU) {
            Intent intent7=new Intent();
            intent7.setClass(HomeActivity.this,MediaSetActivity.class);
            startActivity(intent7);
            return true;
        }
        // Counts key-ups; the fifth one, with no gap of 1.5 s or more, opens the password dialog.
        // Each key-up replaces the pending reset, so the count returns to 0 only after 1.5 s
        // without key-ups. A sixth press does not reopen the dialog, because the test is == 5.
        if ("no_system".equals("no_system") || "no_system".equals("m3288")) {
            count++;
            if (count == 5) {
                SmartClassPasswordDialog passwordDialog = new SmartClassPasswordDialog(this, R.style.UsbSelecterDialog);
                passwordDialog.show();
            }
            if (cleanCount != null) {
                cleanCount.dispose();
            }
            HomeActivity o = HomeActivity.this;
            cleanCount = Flowable.just(count).delay(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(integer -> {
                o.count = 0;
            }, throwable -> throwable.printStackTrace());

        }
        // In non-SMARTCLASS builds, each Enter key-up runs JudgeEnterAppThread on the app pool, as
        // each touch-down does in dispatchTouchEvent.
        if (keyCode == KeyEvent.KEYCODE_ENTER && !BuildConfig.SMARTCLASS) {
            shineApp.threadPool.execute(new JudgeEnterAppThread(homeHandler, getApplicationContext()));
        }
        return super.onKeyUp(keyCode, event);
    }


    /*关闭进程的方法*/
    @Override
    protected void onDestroy() {
        // The whole tear-down shares one try block, so an exception in an early step skips all
        // later cleanup but still reaches the finally block.
        try {
            if (null != socketService) {
                stopService(socketService);
            }
            if (connection != null) {
                try {
                    // unbindService throws IllegalArgumentException for a connection that was
                    // never bound, which is why each unbind has its own try.
                    unbindService(connection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mRTSPVideoService != null) {
                try {
                    mRTSPVideoService.killSelf();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (RTSPConnection != null) {
                try {
                    unbindService(RTSPConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (UdpConnection != null) {
                try {
                    unbindService(UdpConnection);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tcpConnect != null) {
                try {
                    unbindService(tcpConnect);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // runFlg reports whether the TCP cast service is running; if so, it is stopped
                // through the binder after unbinding.
                if (TCPCastService.runFlg) {
                    mTCPCastBinder.getTcpCastService().stopSelf();
                }
            }
            GLog.info("onDestroy Enter");
            elementManager.stopTextView(false);
            elementManager.stopPreTemp();
            elementManager.clearAllPlay();
            BitmapBgCache.getInstance().clear();
            if (serialMain != null) {
                serialMain.onDestory();
            }
            if (serialMainSecond != null) {
                serialMainSecond.onDestory();
            }
            if (usbPrinterManager != null) {
                usbPrinterManager.onDestroy();
            }

            MingTaiCardReader.getInstance().cancelListening();
            MingTaiCardReader.getInstance().close();
            if ("no_system".equals("nanJing")) {
                nanJingCardReader.onDestroy();
            } else {
                MingTaiCardReader.getInstance().cancelListening();
                MingTaiCardReader.getInstance().close();
            }
            if (cameraManagerWithPhoto != null) {
                cameraManagerWithPhoto.onDestroy();
            }
            // rtsps is emptied and LibVLC released after all players and readers have been
            // stopped.
            rtsps.clear();
            if (mLibVLC != null) {
                mLibVLC.release();
            }
            if ("no_system".equals("chuangwei")) {
                if (iAutoPowerOnOff != null) {
                    unbindService(CWAutoPowerOnOff);
                }
                if (iUserInterfaceService != null) {
                    unbindService(CWConnection);
                }
            }
            // Overlay windows added through WindowManager are removed here; otherwise they would
            // leak when the activity goes away.
            if (windowManager != null) {
                if (windowRelativeLayout != null) {
                    windowManager.removeView(windowRelativeLayout);
                    windowRelativeLayout = null;
                }
                if (liveView != null) {
                    stopLive();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            GLog.info("isQuit:" + isQuit);
            // Unless isQuit is set, an external desk activity is launched as a new task, with an
            // info extra, before the process exits.
            if (!isQuit) {
                try {
                    Intent mAppStartIntent = new Intent();
                    mAppStartIntent.setComponent(new ComponentName("cn.autoupdate.desk", "cn.autoupdate.desk.MainActivity"));
                    mAppStartIntent.setAction("shine.intent.action.autoupdate_desk");
                    mAppStartIntent.putExtra("info", "启动中！");
                    mAppStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mAppStartIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        System.exit(0);
        GLog.info("退出程序");
        super.onDestroy();
    }

    /**
     * Returns 0 once the XML has been handed to the printer manager, and -1 when no printer
     * manager exists.
     */
    public int aidlPrintXml(String text) {
        if (usbPrinterManager != null) {
            usbPrinterManager.printXml(text);
            return 0;
        }
        return -1;
    }

    /**
     * Returns the printer manager's paper status, or -1 when no printer manager exists.
     */
    public int aidlCheckPaper() {
        if (usbPrinterManager != null) {
            return usbPrinterManager.getCheckPaper();
        }
        return -1;
    }

    /*
    --------------------------------------
    普通方法
    ---------------------------------------
     */

    /**
     * 加载布局
     */
    private void initView() {
        setContentView(R.layout.media_activity_main_text_plugin);
        baseView = (MyRelayout) this.findViewById(R.id.frame_layout_main_text_plugin);
        // baseView gets homeHandler so the main layout can post messages into the same switch.
        baseView.setHandler(homeHandler);
    }

    /*文字配置*/
    private void startText() {
        // Depends on taskManager, so it must run after initData.
        taskManager.parseTextXml();
    }

    /*加载数据*/
    private void initData() {
        // Both bindings are asynchronous; their connections hand over this activity or homeHandler
        // only once connected. MSG_START_SERVICE is delayed 2 s, so the socket service binds after
        // the managers below exist.
        bindService(new Intent(this, UdpServerService.class), UdpConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, TCPCastService.class), tcpConnect, BIND_AUTO_CREATE);
        mLibVLC = new LibVLC(this);
        taskManager = new TaskManager(this);
        elementManager = new ElementManager(this);
        BroadUtil.getInstance(shineApp, homeHandler);
        InfoUtil.setSystemInfos();
        homeHandler.sendEmptyMessageDelayed(MSG_START_SERVICE, 2000);
        if (BuildConfig.SMARTCLASS) {
            // SMARTCLASS builds chmod /sdcard through root on an IO thread and delete every file
            // in the pictures folder at each start, so no photos survive a relaunch.
            Flowable.just("/sdcard/").observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(s -> new SystemManager().RootCommand("chmod -R 777 " + s));
            File file = new File("/sdcard/assets/img/pictures/");
            if (file.exists()) {
                String[] filenames = file.list();
                for (int i = 0; i < filenames.length; i++) {
                    new File(file, filenames[i]).delete();
                }
            }
            // getPreferences stores per-activity values; "notice" defaults to 3 and is applied to
            // the notification stream with flags 0, so no volume UI is shown.
            SharedPreferences shp = getPreferences(MODE_PRIVATE);
            int value = shp.getInt("notice", 3);
            GLog.info("now value:" + value);
            smartVolume = value;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
            }

        }
        // MSettings.ini holds key = value lines, and only the exact " = " separator counts:
        // "photoWidth = 1280" sets 1280, while "photoWidth=1280" is ignored. "rotation = abc"
        // keeps the old roTing through parseSetting. Keys match by prefix, so "photoWidthX = 5"
        // also sets photoWidth.
        File file1 = new File("/extdata/work/show/MSettings.ini");
        if (file1.exists()) {
            try {
                FileInputStream ins = new FileInputStream(file1);
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("photoWidth")) {
                        if (line.split(" = ").length > 1) {
                            photoWidth = parseSetting(line.split(" = ")[1].trim(), photoWidth);
                        }
                    } else if (line.startsWith("photoHeight")) {
                        if (line.split(" = ").length > 1) {
                            photoHeight = parseSetting(line.split(" = ")[1].trim(), photoHeight);
                        }
                    } else if (line.startsWith("rotation")) {
                        if (line.split(" = ").length > 1) {
                            roTing = parseSetting(line.split(" = ")[1].trim(), roTing);
                        }
                    } else if (line.startsWith("faceUserName")) {
                        if (line.split(" = ").length > 1) {
                            faceUserName = line.split(" = ")[1].trim();
                        }
                    } else if (line.startsWith("facePassword")) {
                        if (line.split(" = ").length > 1) {
                            facePassword = line.split(" = ")[1].trim();
                        }
                    } else if (line.startsWith("mediaRotation")) {
                        if (line.split(" = ").length > 1) {
                            mediaRoT = parseSetting(line.split(" = ")[1].trim(), mediaRoT);
                        }
                    } else if (line.startsWith("videoRotation")) {
                        if (line.split(" = ").length > 1) {
                            videoRot = parseSetting(line.split(" = ")[1].trim(), videoRot);
                        }
                    }
                }
                reader.close();
                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The forced 180 degrees would override the file, but only for m3288, so it never applies
        // with no_system.
        if ("no_system".equals("m3288")) {
            roTing = 180;
            videoRot = 180;
            mediaRoT = 180;
        }
    }

    /**
     * Face-service login values; replaced by the faceUserName and facePassword keys of
     * MSettings.ini when those are present.
     */
    public static String faceUserName = "FACE_USER_PLACEHOLDER";
    public static String facePassword = "FACE_PASSWORD_PLACEHOLDER";

    /**
     * Returns the parsed integer, or current when the value is not an integer: "90" gives 90,
     * while "90deg" keeps current.
     */
    private static int parseSetting(String value, int current) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return current;
        }
    }

    /**
     * Opens a su shell, writes the command followed by exit, and waits for the shell to end. The
     * exit status is not checked; the stream is closed in finally even when the command fails.
     */
    private void runCmd(String command) {
        DataOutputStream os = null;
        try {
            Process p = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(p.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");

            os.flush();
            p.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void startPlay() {
        // Re-parses the task XML, the same step MSG_RESTART_PLAY performs.
        taskManager.parseXml();
    }

    public void playRTSP() {
        // Binding triggers RTSPConnection, which plays every URL already queued in rtsps.
        bindService(new Intent(this, RTSPVideoService.class), RTSPConnection, BIND_AUTO_CREATE);
    }

    private void saveScreenBrightness(int paramInt) {
        try {
            // Values of 1 or less become 1 before the system-wide brightness setting is written; a
            // refused write is only logged.
            if (paramInt <= 1) {
                paramInt = 1;
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, paramInt);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    private void setScreenBrightness(int paramInt) {
        // Window-only brightness. The value is raised to at least 1 and then divided by 255, so
        // 128 gives about 0.502 and 255 gives 1.0.
        if (paramInt <= 1) {
            paramInt = 1;
        }
        Window localWindow = getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        float f = paramInt / 255.0F;
        localLayoutParams.screenBrightness = f;
        localWindow.setAttributes(localLayoutParams);
    }

    public void killRTSP(String url) {
        GLog.info("killRTSP:" + url);
        // Returns at once if the service is not connected. Otherwise it asks the service to end
        // itself, unbinds, clears mRTSPVideoService and force-kills the :remote process through
        // root; url is only logged.
        if (mRTSPVideoService == null || RTSPConnection == null) {
            return;
        }
        try {
            mRTSPVideoService.killSelf();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        unbindService(RTSPConnection);
        mRTSPVideoService = null;
        SystemManager systemManager = new SystemManager();
        systemManager.RootCommand("pkill -9 shine.shineplayer:remote");
    }

    public void playLive(String path) {
        // Default live boxes in reference coordinates: portrait is measured against 1080x1920,
        // landscape against 1920x1080. On a 1280x720 landscape screen the landscape box becomes x
        // 436, y 96, width 830, height 560.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            playLive(path, new int[]{20, 746, 1040, 1000});
        } else {
            playLive(path, new int[]{655, 145, 1245, 841});
        }
    }

    public void playLive(final String path, final int[] array) {
        // An open camera overlay and face view are closed first, and any running stream is
        // stopped, so at most one live window exists.
        if (windowRelativeLayout != null) {
            closeCamera();
            homeFlavors.closeFace();
        }
        if (liveView != null) {
            stopLive();
        }
        GLog.info("path:" + path);
        liveView = new VideoPlayerView(this, elementManager);
        RelativeLayout fullscreenRly = (RelativeLayout) getLayoutInflater().inflate(R.layout.live_video, null);
        liveRelayout = (RelativeLayout) fullscreenRly.findViewById(R.id.live_layout);
        GLog.info("array[0]:" + array[0] + "==" + array[1] + "==" + array[2] + "==" + array[3]);
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        /*窗口坐标*/
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            float rX = realXSize / 1080F;
            float rY = realYSize / 1920F;
            GLog.info("now x:" + rX + "== y:" + rY);
            wmParams.x = (int) (array[0] * rX);
            wmParams.y = (int) (array[1] * rY);
            wmParams.width = (int) (array[2] * rX);
            wmParams.height = (int) (array[3] * rY);
        } else {
            float rX = realXSize / 1920F;
            float rY = realYSize / 1080F;
            GLog.info("now x:" + rX + "== y:" + rY);
            wmParams.x = (int) (array[0] * rX);
            wmParams.y = (int) (array[1] * rY);
            wmParams.width = (int) (array[2] * rX);
            wmParams.height = (int) (array[3] * rY);
        }
        /*窗口类型*/
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        /*背景透明*/
        wmParams.format = PixelFormat.RGBA_8888;
        /*左上角定位*/
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        /*不抢焦点，窗口外的触摸可穿透*/
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (windowManager != null) {//创建窗口
            windowManager.addView(liveRelayout, wmParams);
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        liveRelayout.addView(liveView, 0, rlp);
        liveView.setPlayerCallbackListener(new VideoPlayerView.playerCallback() {
            @Override
            public boolean onError(MediaPlayer mp, int framework_err, int impl_err, int extra) {
                GLog.error("直播流播放失败:" + framework_err + "---" + impl_err);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On unknown or IO errors, or the 999/999 pair, playLive runs again on the
                        // UI thread, tearing down and rebuilding the whole overlay; other errors
                        // leave the window as it is.
                        switch (framework_err) {
                            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                            case MediaPlayer.MEDIA_ERROR_IO:
                                playLive(path, array);
                                break;
                            case 999:
                                if (impl_err == 999) {
                                    playLive(path, array);
                                }
                                break;
                        }
                    }
                });
                return false;
            }

            @Override
            public void onCloseMusic() {

            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra, int control) {
                return false;
            }

            @Override
            public void onUpdateSubtitle(String subtitleText) {

            }

            @Override
            public void onPrepared(MediaPlayer mp, int controlState) {

            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }

            @Override
            public void onCompletion(MediaPlayer mp, int arg) {

            }

            @Override
            public void onSeekComplete(MediaPlayer mp, int arg) {

            }
        });
        liveView.setVideoPath(path, 1);
        liveView.requestFocus();
        liveView.start();
        // The close button uses fixed reference coordinates at the top-right corner of the default
        // landscape box (1850 + 50 = 1900 = 655 + 1245, top at 145), so it does not follow a
        // custom array. The wmParams object from the video window is reused for it.
        closeBtn = new Button(this);
        closeBtn.setBackgroundResource(R.drawable.video_live_close_selector);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            float rX = realXSize / 1080F;
            float rY = realYSize / 1920F;
            GLog.info("now x:" + rX + "== y:" + rY);
            wmParams.x = (int) (1020 * rX);
            wmParams.y = (int) (746 * rY);
            wmParams.width = (int) (50 * rX);
            wmParams.height = (int) (50 * rY);
        } else {
            float rX = realXSize / 1920F;
            float rY = realYSize / 1080F;
            GLog.info("now x:" + rX + "== y:" + rY);
            wmParams.x = (int) (1850 * rX);
            wmParams.y = (int) (145 * rY);
            wmParams.width = (int) (50 * rX);
            wmParams.height = (int) (50 * rY);
        }
        /*窗口类型*/
        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        /*背景透明*/
        wmParams.format = PixelFormat.RGBA_8888;
        /*左上角定位*/
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        /*不抢焦点，窗口外的触摸可穿透*/
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (windowManager != null) {//创建窗口
            windowManager.addView(closeBtn, wmParams);
        }
        closeBtn.setOnClickListener(v -> stopLive());
    }

    /**
     * Each part is checked and cleared, so a second call does nothing more; removeAllViews
     * detaches the video view before its window is removed.
     */
    public void stopLive() {
        if (liveView != null) {
            liveView.stopPlayback();
            liveView = null;
        }
        if (windowManager != null) {
            if (liveRelayout != null) {
                liveRelayout.removeAllViews();
                windowManager.removeView(liveRelayout);
                liveRelayout = null;
            }
            if (closeBtn != null) {
                windowManager.removeView(closeBtn);
                closeBtn = null;
            }
        }
        liveRelayout = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In non-SMARTCLASS builds, every finger-down runs JudgeEnterAppThread on the app pool;
        // the event always continues to normal dispatch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!BuildConfig.SMARTCLASS) {
                    shineApp.threadPool.execute(new JudgeEnterAppThread(homeHandler, getApplicationContext()));
                }
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:

                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void openDoor() {
        // Only the second serial port drives the door, and onCreate never creates it with
        // no_system, so this call then does nothing; closeDoor behaves the same way.
        if (null != serialMainSecond) {
            serialMainSecond.openDoor();
        }
    }

    public void closeDoor() {
        if (null != serialMainSecond) {
            serialMainSecond.closeDoor();
        }
    }

    /**
     * Set by MSG_SET_VLC_CAST_ACTIVITY and finished by MSG_STOP_CAST.
     */
    VlcCastActivity vlcCastActivity;
    public void openTakePictureCamera() {
    }

    /**
     * Uploads one file on its own thread, passing path as both source and destination, with type
     * 2, to ScreenCutUtil.updateFile; the returned result is not used.
     */
    public static class UploadFileThread extends Thread {
        private HomeActivity homeActivity;
        private String path;

        public UploadFileThread(HomeActivity homeActivity, String path) {
            this.homeActivity = homeActivity;
            this.path = path;
        }

        @Override
        public void run() {
            ScreenCutUtil screenCut = new ScreenCutUtil(homeActivity.shineApp, homeActivity);
            screenCut.updateFile(path, path, 2);
        }
    }
}
