/*
 * Plays each scheduled screen element (video, single or grouped images, legacy flash pages, web
 * pages and live streams) by finding or creating a view under the element's tag in the region's
 * RelativeLayout and registering it in elementManager.playTaskList. Each play method returns the
 * element's life in seconds and, when the element's life flag allows, posts
 * MSG_CURRENT_ELEMENT_FINISH to the shared handler, either after that delay or when a player
 * reports completion. myHandler carries web-page reloads and live-stream starts from worker
 * threads back to its looper thread. The nested Callobject is exposed to page scripts and bridges
 * them to speech, cameras, card reading, local JSON files, FTP downloads, volume, text tasks and
 * MQTT, answering through elementManager.loadJsMethod. Shared fields such as videoTag, the volume
 * flags, the static timer and the stored live-stream tag and layout tie later calls to earlier
 * plays.
 */
package shine.shineplayer.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.Toast;

import cn.alrilin.curl.FtpCurlDownLoadByWeb;
import cn.alrilin.curl.FtpDownLoadByJava;

import com.alibaba.fastjson.JSON;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

import shine.shineplayer.BuildConfig;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.R;
import shine.shineplayer.ShineApp;
import shine.shineplayer.cardreader.MingTaiCardReader;
import shine.shineplayer.dialog.SmartClassPasswordDialog;
import shine.shineplayer.ftp.UploadBean;
import shine.shineplayer.ftpdownload.FtpSrcPathParseHandler;
import shine.shineplayer.log.GLog;
import shine.shineplayer.meeting.MyTimer;
import android.util.Base64;
import shine.shineplayer.phpsync.SystemManager;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.task.TaskManager;
import shine.shineplayer.view.image.ImageCache;
import shine.shineplayer.view.image.ShineGroupImageView;
import shine.shineplayer.view.image.ShineSingleImageView;
import shine.shineplayer.view.rolltext.ShineTextView;
import shine.shineplayer.view.tts.TtsPlayer;
import shine.shineplayer.view.tts.TtsThread;
import shine.shineplayer.view.video.HttpGetLiveThread;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.view.video.VlcPlayer;
import shine.shineplayer.web.LiveBean;
import shine.shineplayer.web.MyFlashWebView;
import shine.shineplayer.web.MyWebView;
import shine.shineplayer.web.WebUrlInfo;
import shine.shineplayer.web.WebUrlUtil;
import shine.shineplayer.xml.ElementXml;
import shine.shineplayer.xml.PlayTask;
import shine.shineplayer.xml.RegionXml;
import shine.shineplayer.xml.TextTaskXml;
import shine.shineplayer.xml.XmlFileUtils;

/**
 * 元素就是在屏幕中显示的元素，比如视频元素，图片元素，网页元素，直播元素等等。
 * 这个类负责直接操作UI来实现元素的播放。
 * 一句话，这个类就是让元素实现播放的主要类
 */

public class ElementPlayerImpl {

    /**
     * clearTempView takes one of these flags to name the view kind the caller is about to use, so
     * a stale view of that same kind is kept and a view of any other kind under the tag is torn
     * down.
     */
    private final static int FLAG_Shinevideoview = 0;
    private final static int FLAG_MyWebView = 1;
    private final static int FLAG_FlashWebView = 2;
    private final static int FLAG_ShineGroupImageView = 3;
    private final static int FLAG_ShineSingleImageView = 4;
    private final static int FLAG_PlayLiveView = 6;
    private final static int FLAG_VlcView = 7;
    /**
     * Message codes for myHandler; its switch acts on MSG_PLAY_WEBVIEW and MSG_PLAY_LIVE, and any
     * other code reaches the default branch.
     */
    public final int MSG_INST_UP = 0;
    public final int MSG_INST_DOWN = 1;
    public final int MSG_PLAY_WEBVIEW = 3;
    public final int MSG_PLAY_VLC = 4;
    /**
     * 直播播放控制
     */
    public static final int MSG_PLAY_LIVE = 2;
    public static final int MODE_BALANCERS = 1;
    public static final int MODE_FTP = 2;


    private ShineApp shineApp;
    private HomeActivity homeActivity;
    /**
     * 标记人脸数据已更新
     */
    public static boolean megviiHasChanged = true;
    private Context context;
    /**
     * Shared handler that receives MSG_CURRENT_ELEMENT_FINISH from both
     * sendCurrentElementFinishMsg overloads; it also runs the live-stream restart task and the
     * delayed card-number clear.
     */
    private Handler handler;
    public ElementManager elementManager;
    /**
     * Incremented for each new ShineGroupImageView and passed to its constructor;
     * clearMyAbsTagCache resets it to 0 so numbering restarts at 1.
     */
    private int groupViewId;
    /**控制声音播放*/
    private String videoTag = null;
    /**
     * Set by Callobject.playVoice and cleared once a pause is applied or resumeVolume runs; read
     * by pauseVolume and by the one-second runnable posted from onPrepared.
     */
    private boolean needPauseVideoVolumeFlag = false;
    /**
     * False from the moment a video path is set until one second after onPrepared, which keeps
     * pauseVolume from acting on a player that has not started yet.
     */
    private boolean videoHaveStartFlag;
    public Handler myHandler;

    /**
     * 延时清除当前读到的卡号
     */
    private Runnable clearNowCardId = new Runnable() {
        @Override
        public void run() {
            homeActivity.nowCardId = "";
        }
    };

    /**
     * Must be built on a thread that has a Looper, because myHandler uses the no-argument Handler
     * constructor and binds to the current thread's looper; the instance also registers itself
     * with the TTS player singleton at the end.
     */
    public ElementPlayerImpl(Handler handler, Context context, HomeActivity homeActivity, ElementManager elementManager) {
        groupViewId = 0;
        this.context = context;
        this.handler = handler;
        shineApp = (ShineApp) homeActivity.getApplication();
        this.homeActivity = homeActivity;
        // Logs true when the activity's own elementManager is still null; the manager actually
        // stored is the constructor argument.
        GLog.info("homeActivity.elementManager:" + (homeActivity.elementManager == null));
        this.elementManager = elementManager;
        myHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by webThread once a HEAD request to the page returned 200; the view
                    // travels in msg.obj and the address in the Bundle under "url", and observeOn
                    // moves the reload onto the main thread.
                    case MSG_PLAY_WEBVIEW:
                        final XWalkView finalwv = (XWalkView) msg.obj;
                        Bundle data = msg.getData();
                        final String url = data.getString("url");
                        GLog.info("MSG_PLAY_WEBVIEW:"+url);
                        if (url != null) {
                            Flowable.just(url).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
                                if (finalwv != null) {
                                    GLog.info("wv loadUrl :" + s);
                                    finalwv.loadUrl(s);
                                    GLog.info("wv buildIn:" + finalwv.getSettings().getBuiltInZoomControls());
                                }
                            });
                        }
                        break;
                    // msg.obj must be the stream address as a String; httpLiveElement sends this
                    // with a 500 ms delay for direct rtsp sources.
                    case MSG_PLAY_LIVE:
                        String liveItemUri = (String) msg.obj;
                        liveVideo(liveItemUri);
                        break;
                    default:
                        break;
                }
            }
        };
        TtsPlayer.getInstance(context).setElementPlayer(this);
    }

    /**
     * 视频已开始播放时暂停视频声音
     */
    private void pauseVolume() {
        // Acts only after the current video has been playing for the delayed-start window;
        // otherwise the flag stays set and the runnable posted from onPrepared applies the pause
        // instead, and the flag is cleared only when a VideoPlayerView was actually found.
        if (needPauseVideoVolumeFlag && videoHaveStartFlag) {
            RelativeLayout relativeLayout = homeActivity.baseView;
            if (videoTag != null) {
                View tmpView = relativeLayout.findViewWithTag(videoTag);
                if (tmpView != null && tmpView instanceof VideoPlayerView) {
                    ((VideoPlayerView) tmpView).pauseVolume();
                    needPauseVideoVolumeFlag = false;
                }
            }
        }
    }

    /**
     * 恢复视频声音
     */
    private void resumeVolume() {
        // Clears the pending-pause flag first, so a runnable still waiting after onPrepared will
        // not mute a video that has just been resumed.
        needPauseVideoVolumeFlag = false;
        RelativeLayout relativeLayout = homeActivity.baseView;
        if (videoTag != null) {
            View tmpView = relativeLayout.findViewWithTag(videoTag);
            if (tmpView != null && tmpView instanceof VideoPlayerView) {
                ((VideoPlayerView) tmpView).resumeVolume();
            }
        }
    }

    /**
     * Both public entry points post to myHandler so the view lookup and volume change run on its
     * looper thread whatever thread calls them.
     */
    public void pauseVideoVolume() {
        myHandler.post(() -> pauseVolume());
    }

    public void resumeVideoVolume() {
        myHandler.post(() -> resumeVolume());
    }


    /**
     * Path list of the latest downLoadWith call, read each second by the progress ticker to build
     * the per-file report.
     */
    private String[] localPaths;
    /**
     * Subscription of the one-second progress ticker; disposed when a download round succeeds,
     * finally fails, or a new round starts.
     */
    private Disposable upInfoDisposable;
    /**
     * True while the background thread is reading the flash HTML template; playFlash polls it
     * before using strFile.
     */
    private boolean needRead;
    String readString = "";

    /**
     * 播放视频元素
     */
    @SuppressLint({"CheckResult", "ShowToast"})
    public int playVideoElement(final ElementXml elementXml, RelativeLayout relativeLayout) throws Exception {
        // Resolves the element's local file; a null result returns 0 before any view is created or
        // registered.
        String eleS_Path = homeActivity.taskManager.addAndCheckEleSrc(elementXml);
        if (eleS_Path == null) {
            return 0;
        }

        // Builds a local proxy URL listing this and the following video files. Trace: elements
        // A.ts and B.ts (type 15, life 0) then C.jpg, playing A with regLastLife 60: the prefix
        // starts as the loop form, A and B append "pathA;pathB", then C fails the .mpg/.ts test,
        // resets the prefix to the plain form and breaks, giving the plain prefix plus
        // "pathA;pathB&type=files".
        String proxyUrlPrefix = "http://127.0.0.1:8086/?site=";
        String m3u8Url = "";
        if (elementXml.regionXml.regLastLife != 0) {
            proxyUrlPrefix = "http://127.0.0.1:8086/loop?site=";
        }
        // Elements before the current one are skipped by comparing ids; collection starts at the
        // first element whose id equals the current element's id.
        int reachedCurrent = 0;
        for (ElementXml tmp : elementXml.regionXml.elementXmls) {
            if (elementXml.id == tmp.id)
                reachedCurrent = 1;
            if (reachedCurrent == 0)
                continue;
            // An element with its own life or a non-.mpg/.ts source ends the run and forces the
            // plain prefix; the type check after it only runs for elements that pass this test.
            if (tmp.life !=0 || !(tmp.src.contains(".mpg")||tmp.src.contains(".ts"))) {
                proxyUrlPrefix = "http://127.0.0.1:8086/?site=";
                break;
            }
            if (tmp.type != 15) {
                proxyUrlPrefix = "http://127.0.0.1:8086/?site=";
                break;
            }
            String tmpString = homeActivity.taskManager.addAndCheckEleSrc(tmp);

            // Any element in the run whose source cannot be resolved makes the whole call return
            // 0.
            if (tmpString == null) {
                return  0;
            }
            if (elementXml.id != tmp.id)
                m3u8Url += (";" + tmpString);
            else
                m3u8Url += tmpString;
        }

        final String taskPath = m3u8Url + "&type=files";

        String temFilePath = proxyUrlPrefix + taskPath;

        // Start time used by the completion and error callbacks to subtract the played seconds
        // from the region's remaining life.
        final long startTime = System.currentTimeMillis();
        String eleTag = elementXml.eleTag;
        View tmpView = relativeLayout.findViewWithTag(eleTag);
        final VideoPlayerView videoView;
        // An existing VideoPlayerView under the tag is reused as is; otherwise a view of another
        // kind is torn down and a new player is created, recorded in videoTag so the volume
        // methods target it, registered as a type-15 PlayTask and inserted at the region's plies
        // index.
        if (tmpView != null && tmpView instanceof VideoPlayerView) {
            videoView = (VideoPlayerView) tmpView;
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_Shinevideoview);
            }
            GLog.info("新建VideoPlayerView");
            videoView = new VideoPlayerView(context, elementManager);
            videoTag = eleTag;
            videoView.setTag(eleTag);
            PlayTask playTask = new PlayTask();
            playTask.type = 15;
            playTask.view = videoView;
            elementManager.playTaskList.put(eleTag, playTask);
            relativeLayout.addView(videoView, elementXml.regionXml.plies, elementXml.elementLayoutParams);
        }
        // The life timer is armed before the player is configured, and setVideoElementLife may
        // clear needElementLifeFlag, which the callbacks in initVideoPlayer read later.
        int life = setVideoElementLife(eleS_Path, elementXml, relativeLayout, videoView);
        initVideoPlayer(eleS_Path, elementXml, relativeLayout, videoView, startTime);
        // videoErrorlife is set to 5 by the region-based initVideoPlayer's onError; reading it
        // here resets it to -1 so the next call returns the element's normal life.
        if (videoErrorlife == 5) {
            videoErrorlife = -1;
            return 5;
        } else {
            return life;
        }
    }

    /**
     * 初始化视频播放器
     */
    private void initVideoPlayer(final String eleS_Path, final ElementXml elementXml, RelativeLayout relativeLayout, final VideoPlayerView videoView, final long startTime) {
        // Resets the started flag so a pause requested during preparation waits for the new
        // video's onPrepared runnable.
        videoHaveStartFlag = false;

        VideoPlayerView.playerCallback videoViewPlayerCallback = new VideoPlayerView.playerCallback() {

            @Override
            public void onPrepared(MediaPlayer mp, int playTimes) {
                // Starts playback immediately and marks the video started one second later,
                // applying any pause requested in between.
                videoView.start();
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoHaveStartFlag = true;
                        if (needPauseVideoVolumeFlag) {
                            videoView.pauseVolume();
                            needPauseVideoVolumeFlag = false;
                        }
                    }
                }, 1000);
            }

            @Override
            public void onUpdateSubtitle(String subTitle) {

            }

            @Override
            public void onSeekComplete(MediaPlayer mp, int seekTimes) {

            }

            @Override
            public void onCompletion(MediaPlayer mp, int completeTimes) {
                GLog.info("onCompletion:" + elementXml.life + "----:" + elementXml.needElementLifeFlag);
                // With its own life and the flag still set, the element replays the same file and
                // the life timer ends it; otherwise playback stops, the played whole seconds are
                // taken off regLastLife when the element belongs to the task and template
                // currently playing (65400 ms removes 65), the task's playId gets the finish time
                // in videoMap, and a finish message is sent at once.
                if (elementXml.life > 0 && elementXml.needElementLifeFlag) {
                    // 无间断循环
                    videoView.setVideoPath(eleS_Path, 1);
                    videoView.start();
                } else {
                    videoView.stopPlayback();
                    long playtime = System.currentTimeMillis() - startTime;
                    int nowtaskId = elementXml.regionXml.templateXml.taskXml.id;
                    int nowtemId = elementXml.regionXml.templateXml.id;
                    if (elementManager.currentPlayTaskCount == nowtaskId && elementManager.currentPlayTemplateCount == nowtemId) {
                        elementXml.regionXml.regLastLife -= (playtime / 1000);
                    }
                    elementManager.videoMap.put(elementXml.regionXml.templateXml.taskXml.playId, System.currentTimeMillis());
                    sendCurrentElementFinishMsg(elementXml);
                }
            }

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra, int flag) {
                // Handles an error exactly like completion, looping or finishing by the same rule,
                // and reports the error as handled by returning true.
                if (elementXml.life > 0 && elementXml.needElementLifeFlag) {
                    // 无间断循环
                    videoView.setVideoPath(eleS_Path, 1);
                    videoView.start();
                } else {
                    videoView.stopPlayback();
                    long playtime = System.currentTimeMillis() - startTime;
                    int nowtaskId = elementXml.regionXml.templateXml.taskXml.id;
                    int nowtemId = elementXml.regionXml.templateXml.id;
                    if (elementManager.currentPlayTaskCount == nowtaskId && elementManager.currentPlayTemplateCount == nowtemId) {
                        elementXml.regionXml.regLastLife -= (playtime / 1000);
                    }
                    elementManager.videoMap.put(elementXml.regionXml.templateXml.taskXml.playId, System.currentTimeMillis());
                    sendCurrentElementFinishMsg(elementXml);
                }
                return true;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra, int flag) {
                return false;
            }

            @Override
            public void onCloseMusic() {

            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {

            }
        };
        GLog.info("Setting The videoViewPlayerCallback");
        videoView.setPlayerCallbackListener(videoViewPlayerCallback);

        // The path is set only after the callback is registered, so onPrepared for this load
        // reaches the new callback.
        if (eleS_Path != null) {
            videoView.setVideoPath(eleS_Path, 1);
        }
    }

    /**
     * 设置视频元素的生命期
     *
     * @param eleS_Path
     * @param elementXml
     * @param relativeLayout
     * @param videoView
     * @return
     */
    private int setVideoElementLife(String eleS_Path, final ElementXml elementXml, RelativeLayout relativeLayout, final VideoPlayerView videoView) {
        // When the region still has positive remaining life and this element would last at least
        // as long (life 30, regLastLife 20), the flag is cleared, so the timer below fires without
        // sending a finish and onCompletion stops instead of looping.
        int life = elementXml.life;
        int reglastlife = elementXml.regionXml.regLastLife;
        if (reglastlife > 0 && life >= reglastlife) {
            elementXml.needElementLifeFlag = false;
        }
        if (life > 0) {
            try {
                // Cancels the previous video timer first; timer is static, so only one video life
                // timer exists at any time across instances.
                clearVideoTimer();
                final MyTimer videoTimer = new MyTimer(true);
                timer = videoTimer;
                TimerTask tempTask = new TimerTask() {
                    VideoPlayerView tempVideoView = videoView;

                    @Override
                    public void run() {
                        // On expiry with the flag set, a still-playing video is stopped and a
                        // finish message is sent either way; the timer then cancels itself. The
                        // delay is life times 1000 ms, so life 30 fires after 30000 ms.
                        if (elementXml.needElementLifeFlag) {
                            if (tempVideoView.isPlaying()) {
                                tempVideoView.stopPlayback();
                                tempVideoView = null;
                            } else {
                                Log.i("info", "timer 到时间 videoView 本应该播放却不在播放--");
                            }
                            ElementPlayerImpl.this.sendCurrentElementFinishMsg(elementXml);
                        }
                        videoTimer.cancel();
                    }
                };
                videoTimer.schedule(tempTask, life * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return life;
    }

    /**
     * 播放多图元素
     *
     * @param groupEleList
     * @param relativeLayout
     * @return
     */
    private int playGroupImage(ArrayList<ElementXml> groupEleList, RelativeLayout relativeLayout, boolean isRegionInOneview) {
        // The group's life is the sum of member lives with zero or negative values replaced by 10:
        // lives 0, 5 and -1 give 10 + 5 + 10 = 25. Flags are cleared for every member only when
        // that sum strictly exceeds a positive regLastLife (25 against 20), and otherwise set
        // again on every member.
        GLog.debug("播放群图片");

        ElementXml firstElementXml = groupEleList.get(0);

        int life = 0;
        for (ElementXml e : groupEleList) {
            if (e.life <= 0) {
                e.life = 10;
            }
            life += e.life;
        }
        int reglastlife = firstElementXml.regionXml.regLastLife;
        if (reglastlife > 0 && life > reglastlife) {
            for (ElementXml e : groupEleList) {
                e.needElementLifeFlag = false;
            }
        } else {
            for (ElementXml e : groupEleList) {
                e.needElementLifeFlag = true;
            }
        }
        initFrameLayout(context, firstElementXml, relativeLayout, homeActivity).initImagePlayView(groupEleList, handler, isRegionInOneview);
        return life;
    }

    /**
     * Reuses a ShineGroupImageView under the first element's tag and marks it useful again;
     * otherwise replaces any other view there with a new black-backed group view numbered by
     * groupViewId and registered as a type-20 PlayTask. Either way it is brought to the front.
     */
    private ShineGroupImageView initFrameLayout(Context context, final ElementXml firstElementXml, RelativeLayout relativeLayout, HomeActivity homeActivity) {

        String eleTag = firstElementXml.eleTag;
        View tmpView = relativeLayout.findViewWithTag(eleTag);
        ShineGroupImageView imageview;
        if (tmpView != null && tmpView instanceof ShineGroupImageView) {
            imageview = (ShineGroupImageView) tmpView;
            imageview.unUseFul = false;
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_ShineGroupImageView);
            }

            groupViewId++;
            imageview = new ShineGroupImageView(context, groupViewId, homeActivity);
            imageview.setTag(eleTag);
            imageview.setBackgroundColor(Color.BLACK);

            PlayTask playTask = new PlayTask();
            playTask.type = 20;
            playTask.view = imageview;
            elementManager.playTaskList.put(eleTag, playTask);
            relativeLayout.addView(imageview, firstElementXml.regionXml.plies, firstElementXml.elementLayoutParams);
        }
        imageview.bringToFront();
        GLog.info("elementManager.playTaskList.size:" + elementManager.playTaskList.size());
        return imageview;
    }

    /**
     * Scans all installed packages for one fixed package name and returns true at the first match,
     * false when none matches.
     */
    private boolean check() {
        List<PackageInfo> list = shineApp.getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
        Iterator<PackageInfo> it = list.iterator();
        boolean installed = false;
        while (it.hasNext()) {
            PackageInfo pi = it.next();
            if ("com.adobe.flashplayer".equals(pi.packageName)) {
                installed = true;
                break;
            }
        }
        return installed;
    }

    /**
     * 播放图片元素
     *
     * @param elementXml
     * @param relativeLayout
     * @return
     */
    private int playImage(ElementXml elementXml, RelativeLayout relativeLayout) {
        // Like the video path, a null source returns 0 before any view work; the file path is
        // passed to the image view only when the view is created.
        String eleS_Path = homeActivity.taskManager.addAndCheckEleSrc(elementXml);
        if (eleS_Path == null) {
            return 0;
        }

        int life = elementXml.life;
        String eleTag = elementXml.eleTag;
        View tmpView = relativeLayout.findViewWithTag(eleTag);
        ShineSingleImageView imageview;
        if (tmpView != null && tmpView instanceof ShineSingleImageView) {
            imageview = (ShineSingleImageView) tmpView;
        } else {
            if (tmpView != null && !(tmpView instanceof ShineSingleImageView)) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_ShineSingleImageView);
            }

            imageview = new ShineSingleImageView(context, eleS_Path);
            imageview.setTag(eleTag);
            imageview.setScaleType(ImageView.ScaleType.FIT_XY);//设置图片的缩放类型
            PlayTask playTask = new PlayTask();
            playTask.view = imageview;
            playTask.type = 20;
            elementManager.playTaskList.put(eleTag, playTask);

            relativeLayout.addView(imageview, elementXml.regionXml.plies, elementXml.elementLayoutParams);
        }
        imageview.bringToFront();

        // Decoding runs on an io thread, sized to the region (height then width), and the bitmap
        // is set on the main thread, so the method returns before the image appears.
        Flowable.just("").subscribeOn(Schedulers.io()).map((s) -> {
            final Bitmap bitmap = ImageCache.getInstance().decodeFile(eleS_Path, elementXml.regionXml.height, elementXml.regionXml.width);
            return bitmap;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(imageview::setImageBitmap);

        // Only an exact 0 life gets the 10-second default; a finish message is then delayed by the
        // life unless the region's remaining life is positive and not longer than it.
        if (life == 0) {
            life = 10;
        }
        int reglastlife = elementXml.regionXml.regLastLife;
        if (reglastlife > 0 && life >= reglastlife) {
            elementXml.needElementLifeFlag = false;
        }
        if (elementXml.needElementLifeFlag) {
            sendCurrentElementFinishMsg(elementXml, life);
        }
        return life;
    }

    /**
     * 播放图片元素，用来统筹分配播放单个图片还是多个图片。
     *
     * @param elementXml
     * @param relativeLayout
     * @return
     * @throws Exception
     */
    public int playImageElement(ElementXml elementXml, RelativeLayout relativeLayout) throws Exception {
        // 检测是否是多个图片元素
        ArrayList<ElementXml> elementXmlList = elementXml.regionXml.elementXmls;
        // elementXml.id is used as the element's index in the region list, so ids must match list
        // positions. When the next element is also an image, a run of consecutive type-20 elements
        // from the current index is played as one group; otherwise the single image is played.
        int nowP = elementXml.id;
        int max = elementXmlList.size();
        if ((elementXmlList.size() > nowP + 1) && (elementXmlList.get(nowP + 1).type == 20)) {
            ArrayList<ElementXml> groupElementXmlList = new ArrayList<>();
            for (; nowP < max; nowP++) {
                ElementXml e = elementXmlList.get(nowP);
                if (e.type == 20) {
                    // For grouped images a .bmp source is kept and any other source gets the
                    // region size in front of its file name: "/img/a.jpg" in a 1920x1080 region
                    // becomes "/img/1920x1080_a.jpg", and a name with no slash becomes
                    // "1920x1080_a.jpg".
                    if (e.src.endsWith(".bmp") || e.src.endsWith(".BMP")) {
                        e.imageSrc = e.src;
                    } else {
                        String head = e.src.substring(0, e.src.lastIndexOf("/") + 1);
                        String ender = e.src.substring(e.src.lastIndexOf("/") + 1);
                        e.imageSrc = head + e.regionXml.width + "x" + e.regionXml.height + "_" + ender;
                    }
                    groupElementXmlList.add(e);
                } else {
                    break;
                }
            }
            // The last argument is true when the group does not cover the whole region list, or
            // when the region's mainflag is non-zero and either the task has several templates or
            // the manager holds several tasks; a region of three images with mainflag 0 passes
            // false.
            return playGroupImage(groupElementXmlList, relativeLayout, (groupElementXmlList.size() != elementXmlList.size()) || (elementXml.regionXml.mainflag != 0 && (elementXml.regionXml.templateXml.taskXml.templateXmls.size() != 1 || homeActivity.elementManager.taskXmlLinkedList.size() != 1)));
        } else {
            String head, ender;
            // In the single-image branch the size prefix is added to .bmp sources and every other
            // source is used unchanged.
            if (elementXml.src.endsWith(".bmp") || elementXml.src.endsWith(".BMP")) {
                head = elementXml.src.substring(0, elementXml.src.lastIndexOf("/") + 1);
                ender = elementXml.src.substring(elementXml.src.lastIndexOf("/") + 1);
                elementXml.imageSrc = head + elementXml.regionXml.width + "x" + elementXml.regionXml.height + "_" + ender;
            } else {
                elementXml.imageSrc = elementXml.src;
            }
            return playImage(elementXml, relativeLayout);
        }
    }

    /**
     * Returns 1.5 only when the screen width equals 1920, else 1.0; playFlash divides the embed
     * size by it, so a 1920x1080 element is written as 1280x720.
     */
    private float getFlashscale() {
        float flashscale = 1.0f;
        if (1920.0f == HomeActivity.realXSize) {
            flashscale = 1.5f;
        }
        return flashscale;
    }

    /**
     * Flash HTML template cached after the first read and shared by all later flash elements.
     */
    private String strFile;

    /**
     * 播放Flash元素
     *
     * @param elementXml
     * @param relativeLayout
     * @return
     */
    public int playFlash(ElementXml elementXml, RelativeLayout relativeLayout) throws Exception {
        // The first flash element starts a background read of the template and the caller blocks,
        // polling every 200 ms, until needRead drops; the template's swf name and 400x400 size
        // placeholders are then replaced with the local file URL and the scaled element size. Life
        // defaults to 300 seconds.
        String eleS_Path = homeActivity.taskManager.addAndCheckEleSrc(elementXml);
        if (eleS_Path == null) {
            return 0;
        }

        MyFlashWebView flashwv = initFlashWebView(elementXml, relativeLayout);
        String content = "file://" + eleS_Path;

        if (strFile == null) {
            needRead = true;
            new Thread() {
                @Override
                public void run() {
                    XmlFileUtils readAssetTxt = new XmlFileUtils();
                    strFile = readAssetTxt.readAssetsHtmlFile(context);

                    needRead = false;
                }
            }
                    .start();
        }
        while (needRead) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        int height = elementXml.elementLayoutParams.height;
        int width = elementXml.elementLayoutParams.width;
        float flashscale = getFlashscale();
        flashwv.loadDataWithBaseURL(null, strFile.replace("flash.swf", content).replace("height=400", "height=" + ((int) (height / flashscale))).replace("width=400", "width=" + ((int) (width / flashscale))), "text/html", "UTF-8", null);

        int life = elementXml.life;
        if (life == 0) {
            life = 5 * 60;
        }
        int reglastlife = elementXml.regionXml.regLastLife;
        if (reglastlife > 0 && life >= reglastlife) {
            elementXml.needElementLifeFlag = false;
        }
        if (elementXml.needElementLifeFlag) {
            sendCurrentElementFinishMsg(elementXml, life);
        }
        return life;
    }

    /**
     * Paths finished in the current download round; the worker adds and the main-thread ticker
     * reads, both under the instance lock, and each round starts a fresh list.
     */
    private ArrayList<String> successPaths = new ArrayList<>();
    /**
     * Path the worker is fetching now; the ticker compares names against it to decide which file
     * gets a size-based percentage.
     */
    private String downloadingPath = "";

    /**
     * Downloads each path in order on one single-thread scheduler, from curlSrc + "/SchoolFTP/" +
     * schoolId + path into "/sdcard/assets/img/" + path, using the curl or Java downloader with
     * the attempt mode and the matching checkPaths entry, so checkPaths needs at least as many
     * entries as paths. Any exception ends the round; starting at mode 0 there are three attempts,
     * each restarting from the first path, before the page hears "failed".
     */
    @SuppressLint("CheckResult")
    private void downLoadWith(final String eventName, final String[] paths, final int mode, String[] checkPaths, final boolean needDelFile, boolean useWeb, boolean needDelWeb) {
        GLog.info("downLoadWith is start:" + paths.length + "==" + needDelWeb);
        if (paths.length == 0) {
            return;
        }
        this.localPaths = paths;
        successPaths = new ArrayList<>();
        Flowable.range(0, paths.length).observeOn(Schedulers.single()).flatMap((integer -> {
            GLog.info("开始下载:" + paths[integer] + "mode:" + mode);
            String nowRemoteFilePath = InfoUtil.curlSrc + "/SchoolFTP/" + InfoUtil.schoolId + paths[integer];
            downloadingPath = paths[integer];
            String nowLocalFilePath = "/sdcard/assets/img/" + paths[integer];
            // A path that the helper reports as falling outside the image folder throws, which
            // ends the round and goes to the retry branch like any download failure.
            if (!FtpSrcPathParseHandler.isInsideFolder("/sdcard/assets/img", new File(nowLocalFilePath))) {
                throw new IOException("invalid path: " + paths[integer]);
            }
            String ata = "";
            if (useWeb) {
                ata = new FtpCurlDownLoadByWeb().downloadFile(InfoUtil.curlPwd, nowRemoteFilePath, nowLocalFilePath, mode, checkPaths[integer]);
            } else {
                ata = new FtpDownLoadByJava(homeActivity).downloadFile(InfoUtil.curlPwd, nowRemoteFilePath, nowLocalFilePath, mode, checkPaths[integer]);
            }
            GLog.info("下载完成:" + paths[integer] + ":" + ata);
            synchronized (ElementPlayerImpl.this) { successPaths.add(paths[integer]); }
            return Flowable.just(integer);
        })).filter(integer -> integer >= paths.length - 1).map(integer -> {
            SystemManager systemManager = new SystemManager();
            systemManager.RootCommand("chmod -R 777 /sdcard/assets/img/");
            return integer;
        }).onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread()).subscribe(s -> {
            if (upInfoDisposable != null) {
                upInfoDisposable.dispose();
                upInfoDisposable = null;
            }
            // 当webView下载完成回调
            elementManager.loadJsMethod("android('{\"name\":\"" + eventName + "\",\"action\":\"downloadFile\",\"content\":\"success\"}')");

        }, throwable -> {
            GLog.info("error:" + throwable.getMessage());
            /**
             * 重试到第三次仍失败时，回调js函数，通知下载失败
             */
            int nextMode = mode + 1;
            // mode 0 retries as 1, 1 retries as 2, and a failure at mode 2 gives nextMode 3, which
            // stops the ticker and reports "failed"; each retry calls downLoadWith again, which
            // also repeats its delete step.
            if (nextMode == 3) {
                if (upInfoDisposable != null) {
                    upInfoDisposable.dispose();
                    upInfoDisposable = null;
                }
                elementManager.loadJsMethod("android('{\"name\":\"" + eventName + "\",\"action\":\"downloadFile\",\"content\":\"failed\"}')");
            } else {
                downLoadWith(eventName, paths, nextMode, checkPaths, needDelFile, useWeb, needDelWeb);
            }
        });
        // 间隔更新下载进度
        if (upInfoDisposable != null) {
            upInfoDisposable.dispose();
            upInfoDisposable = null;
        }
        // Every second on the main thread, each path is reported as 100 when finished, as its
        // ".temp" file size over the remote size for the file being fetched (3 MB of 12 MB gives
        // 25), or 0 otherwise; the filter skips ticks until localPaths is set.
        upInfoDisposable = Flowable.interval(1, 1, TimeUnit.SECONDS).onBackpressureDrop().filter(aLong -> localPaths != null).observeOn(AndroidSchedulers.mainThread()).subscribe(aLong -> {
            ArrayList<PictureDownload> pdList = new ArrayList<>();

            for (String name : localPaths) { // 遍历所有可能的文件路径
                PictureDownload pd = new PictureDownload();
                pd.name = name;

                boolean done;
                synchronized (ElementPlayerImpl.this) { done = successPaths.contains(name); }
                if (done) { //当前这个文件是否已经完成
                    pd.progress = 100;
                } else {
                    if (name.equals(downloadingPath)) { //当前下载的文件和正在下载的文件名是否相同
                        File temp = new File("/sdcard/assets/img/" + name + ".temp");
                        if (temp.exists() && FtpCurlDownLoadByWeb.remoteFileSize != 0) {  // 临时文件存在时按大小计算进度
                            pd.progress = (int) (temp.length() * 100 / FtpCurlDownLoadByWeb.remoteFileSize);
                        } else {
                            pd.progress = 0;
                        }
                    } else {
                        pd.progress = 0;
                    }
                }

                pdList.add(pd);
            }
            // Each quote in the JSON list becomes \\" so that, once the single-quoted script
            // string is parsed, the content field holds an escaped JSON string.
            elementManager.loadJsMethod("android('{\"name\":\"downloadProgress\",\"action\":\"downloadProgress\",\"content\":\"" + JSON.toJSONString(pdList).replace("\"", "\\\\\"") + "\"}')");
        });
        /**
         * 如果needDelFile为true
         * 删除post目录下不在下载列表中的资源文件
         */
        GLog.info("needDel:" + needDelFile);
        // Runs at once, in parallel with the download, not after it finishes.
        deleteWebFiles(needDelFile, paths, needDelWeb);
    }

    /**
     * One entry of the progress list serialised for the page: a file path and a percentage from 0
     * to 100.
     */
    private class PictureDownload {
        public String name = "";
        public int progress = 0;
    }

    /**
     * Candidate files for deletion, rebuilt on every pass by deleteAllElementSrc and then narrowed
     * by deleteWebFiles.
     */
    private ArrayList<String> deleteFiles = new ArrayList<>();

    /**
     * isDelete为true时删除post目录下的资源文件
     *
     * @param paths 指定存在的文件不删除(不能删除当前正在使用的)
     */
    @SuppressLint("CheckResult")
    private void deleteWebFiles(boolean isDelete, String paths[], boolean needDelWeb) {
        // When isDelete is set, an io thread collects files under /sdcard/assets/img/post (.jpg
        // when needDelWeb, else .mp4), keeps any that match "/sdcard/assets/img" + a given path
        // (no slash is added, so "/post/a.jpg" keeps "/sdcard/assets/img/post/a.jpg"), and deletes
        // the rest; with an empty path list every collected file is deleted.
        if (isDelete) {
            deleteFiles = new ArrayList<>();
            Flowable.just(paths).subscribeOn(Schedulers.io()).map((strings) -> {
                if (strings.length > 0) {

                    File img_web = new File("/sdcard/assets/img/post");
                    deleteFiles = new ArrayList<>();
                    deleteAllElementSrc(img_web, needDelWeb);

                    for (int i = 0; i < strings.length; i++) {
                        deleteFiles.remove("/sdcard/assets/img" + strings[i]);
                    }

                } else {
                    File img_web = new File("/sdcard/assets/img/post");
                    deleteFiles = new ArrayList<>();
                    deleteAllElementSrc(img_web, needDelWeb);
                }
                return deleteFiles;
            }).filter((ids) -> ids.size() > 0).observeOn(Schedulers.io()).subscribe((ids) -> deleteFiles(ids), (throwable) -> {
                throwable.printStackTrace();
            });
        }
    }

    /**
     * Deletes each listed file that exists; the result of each delete is not checked.
     */
    private void deleteFiles(ArrayList<String> files) {
        for (String file : files) {
            GLog.info("删除:" + file);
            File f = new File(file);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Walks the directory tree recursively; a missing or unreadable directory gives a null listing
     * and adds nothing.
     */
    private void deleteAllElementSrc(File dir, boolean needDelWeb) {
        File[] files = dir.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    if (needDelWeb && files[i].getPath().endsWith(".jpg")) {
                        deleteFiles.add(files[i].getPath());
                    } else if (!needDelWeb && files[i].getPath().endsWith(".mp4")) {
                        deleteFiles.add(files[i].getPath());
                    }
                } else if (files[i].isDirectory()) {
                    deleteAllElementSrc(files[i], needDelWeb);
                }
            }
        }
    }

    /**
     * True while a script-driven page is playing: set by playWebPage for web type 4 and cleared by
     * the page's onJsTimeout.
     */
    private boolean jsPlayingFlag = false;


    /*函数名称:getJsPlayingFlag
       函数功能:获取js播放标志位
       入口参数:无
       出口参数:标志位
         */
    public boolean getJsPlayingFlag() {
        return jsPlayingFlag;
    }

    /*函数名称:setJsPlayingFlag
       函数功能:设置js播放标志位
       入口参数:标志位
       出口参数:无
         */
    public void setJsPlayingFlag(boolean jsPlayingFlag) {
        this.jsPlayingFlag = jsPlayingFlag;
    }

    /**
     * Polls the page address with HEAD requests once a second while the view is shown; the first
     * 200 sends MSG_PLAY_WEBVIEW so myHandler reloads the view, then the thread ends. Failures
     * return -1 and are retried like any non-200 status; if the view is hidden when 200 arrives,
     * the while test ends the loop.
     */
    private class webThread extends Thread {
        private XWalkView wv;
        private String url;

        public webThread(XWalkView wv, String url) {
            this.wv = wv;
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            GLog.info("wv.isShown():" + wv.isShown());
            while (wv.isShown()) {
                int status = getRespStatus(url);
                GLog.info(":" + status);
                GLog.info("wv:" + (wv != null) + "==" + (url != null) + "==" + wv.isShown());
                if (status == 200) {
                    if (wv != null && url != null && wv.isShown()) {
                        Message msg = myHandler.obtainMessage();
                        Bundle data = new Bundle();
                        msg.obj = wv;
                        data.putString("url", url);
                        msg.setData(data);
                        msg.what = MSG_PLAY_WEBVIEW;
                        msg.sendToTarget();
                        break;
                    }
                    continue;
                } else {
                    GLog.info("webThreadUrl404:" + url);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 播放网页元素
     *
     * @param elementXml
     * @param relativeLayout
     * @return
     */
    public int playWebPage(ElementXml elementXml, RelativeLayout relativeLayout) throws Exception {
        // A null element returns 0; otherwise the element is added to curEleLists and its page
        // view is prepared before the address is resolved.
        if (elementXml == null) {
            return 0;
        }
        readString = "";
        elementManager.curEleLists.add(elementXml);
        MyWebView webView = initWebView(elementXml, relativeLayout);

        WebUrlInfo urlInfo = new WebUrlUtil().getWebUrlInfo(elementXml.src);

        GLog.info("网页类型:" + urlInfo.webType);
        // Web type 4 marks a script-driven page: the playing flag is raised and the view takes
        // focus so it receives key input.
        if (urlInfo.webType == 4) {
            setJsPlayingFlag(true);
            webView.requestFocus();
        }
        GLog.info("info.loadUrl:" + urlInfo.loadUrl);
        // In SMARTCLASS builds an address containing smartclass/index.html is replaced by a local
        // index file; otherwise the page loads now and, for http addresses, webThread loads it
        // again once the server answers 200.
        if(BuildConfig.SMARTCLASS&&urlInfo.loadUrl.contains("smartclass/index.html")){
            webView.loadUrl("file:///sdcard/index.html");
        }else {
            webView.loadUrl(urlInfo.loadUrl);
            if (urlInfo.loadUrl.startsWith("http")) {
                webThread wvThread = new webThread(webView, urlInfo.loadUrl);
                wvThread.start();
            }
        }
        webView.bringToFront();
        int life = elementXml.life;
        // Life defaults to 300 seconds when 0; the delayed finish is skipped when the region's
        // positive remaining life is not longer than the element's.
        if (life == 0) {
            life = 5 * 60;
        }
        int reglastlife = elementXml.regionXml.regLastLife;
        if (reglastlife > 0 && life >= reglastlife) {
            elementXml.needElementLifeFlag = false;
        }
        if (elementXml.needElementLifeFlag) {
            sendCurrentElementFinishMsg(elementXml, life);
        }
        return life;
    }

    /**
     * The flash view sits in an AbsoluteLayout tagged eleTag + "_abs" that is sized to the element
     * and placed at its margins, while the inner view is width + leftMargin wide at 0,0. An
     * existing wrapper is reused, replaying its inner view or adding a new one; otherwise a new
     * wrapper is built and registered as a type-50 PlayTask under the "_abs" tag.
     */
    private MyFlashWebView initFlashWebView(ElementXml elementXml, RelativeLayout relativeLayout) {
        String eleTag = elementXml.eleTag;
        String absTag = eleTag + "_abs";
        View tmpView = relativeLayout.findViewWithTag(absTag);
        MyFlashWebView webView;
        int height = elementXml.elementLayoutParams.height;
        int width = elementXml.elementLayoutParams.width;
        int leftMargin = elementXml.elementLayoutParams.leftMargin;
        int topMargin = elementXml.elementLayoutParams.topMargin;
        if (tmpView != null && tmpView instanceof AbsoluteLayout) {
            webView = (MyFlashWebView) tmpView.findViewWithTag(eleTag);
            if (webView != null && webView instanceof MyFlashWebView) {
                webView.rePlay();
            } else {
                webView = new MyFlashWebView(context, elementManager);
                webView.onResumeWebView();
                /**
                 * webView的标记需要和元素对应，被上一级页面回收使用
                 */
                webView.setTag(eleTag);
                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width + leftMargin, height, 0, 0);
                ((AbsoluteLayout) tmpView).addView(webView, layoutParams);
            }
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_FlashWebView);
            }
            webView = new MyFlashWebView(context, elementManager);
            webView.onResumeWebView();
            webView.setTag(eleTag);
            AbsoluteLayout absoluteLayout = new AbsoluteLayout(context);
            AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width + leftMargin, height, 0, 0);
            absoluteLayout.addView(webView, layoutParams);
            absoluteLayout.setTag(absTag);

            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(width, height);
            relativeLayoutParams.leftMargin = leftMargin;
            relativeLayoutParams.topMargin = topMargin;
            PlayTask playTask = new PlayTask();
            playTask.type = 50;
            playTask.view = absoluteLayout;
            elementManager.playTaskList.put(absTag, playTask);

            relativeLayout.addView(absoluteLayout, elementXml.regionXml.plies, relativeLayoutParams);
        }
        return webView;
    }

    /**
     * 播放网页元素对应的webView
     *
     * @param elementXml
     * @param relativeLayout
     * @return
     */
    private MyWebView initWebView(ElementXml elementXml, RelativeLayout relativeLayout) {
        // An existing MyWebView under the tag is resumed and reused; otherwise any other view
        // there is torn down and a new one is configured and registered as a type-60 PlayTask. The
        // cache is cleared on both paths before the view is returned.
        String eleTag = elementXml.eleTag;
        View tmpView = relativeLayout.findViewWithTag(eleTag);

        MyWebView webView;
        GLog.info("tmpView:" + (tmpView != null));
        if (tmpView != null && tmpView instanceof MyWebView) {
            webView = (MyWebView) tmpView;
            webView.onResumeWebView();
            webView.clearCache(true);
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_MyWebView);
            }

            webView = new MyWebView(context,homeActivity);

            // Exposes Callobject to page scripts under the name "Callobject", which is how every
            // bridge method below is reached.
            webView.addJavascriptInterface(new Callobject(), "Callobject");

            webView.setTag(eleTag);
            webView.setLongClickable(false);
            webView.dispatchSetSelected(false);
            float rationalX = elementXml.regionXml.templateXml.rationalX.getRate();
            float rationalY = elementXml.regionXml.templateXml.rationalY.getRate();
            // The initial scale follows rationalX alone: rate 1.0 on both axes gives 100, and a
            // rationalX of 0.75 gives 75 whatever rationalY is.
            if (rationalX == 1.0f && rationalY == 1.0f) {
                webView.setInitialScale(100);
            } else {
                int scale = (int) (rationalX * 100);
                Log.i("info", "网页收缩比：" + scale);
                webView.setInitialScale(scale);

            }
            webView.setResourceClient(new XWalkResourceClient(webView) {
                @Override
                public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                    GLog.info("shouldOverrideUrlLoading:" + url);
                    // In SMARTCLASS builds every navigation is reported as handled here, so links
                    // do not load inside the view; other builds keep the default handling.
                    if(BuildConfig.SMARTCLASS){
                        return true;
                    }else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }

                @SuppressLint("CheckResult")
                @Override
                public void onLoadFinished(XWalkView view, String url) {
                    super.onLoadFinished(view, url);

                    // Visibility is set on the main thread once a page finishes loading.
                    Flowable.just(view).observeOn(AndroidSchedulers.mainThread()).subscribe((v) -> v.setVisibility(View.VISIBLE));
                }

                @Override
                public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                    super.onReceivedSslError(view, callback, error);
                }


            });

            webView.setUIClient(new XWalkUIClient(webView) {
                long first = 0;

                @Override
                public boolean onJsTimeout() {
                    long now = System.currentTimeMillis();
                    GLog.info("js onJsTimeout");
                    // Either branch clears jsPlayingFlag; first only moves forward when more than
                    // 30 seconds have passed since the last recorded timeout.
                    if (first == 0 || ((Math.abs(now - first) / 1000) > 30)) {
                        setJsPlayingFlag(false);
                        first = now;
                    } else {
                        setJsPlayingFlag(false);
                    }
                    return true;
                }
            });

            PlayTask playTask = new PlayTask();
            playTask.type = 60;
            playTask.view = webView;
            elementManager.playTaskList.put(eleTag, playTask);
            relativeLayout.addView(webView, elementXml.regionXml.plies, elementXml.elementLayoutParams);
        }
        webView.clearCache(true);
        return webView;
    }

    /**
     * Runs on myHandler's thread and relies on liveTag, livePiels and liveParams stored by
     * httpLiveElement. An existing player under liveTag is stopped and reused; otherwise the Space
     * placeholder is removed and a new player is inserted at the same plies index with the stored
     * layout.
     */
    private void liveVideo(final String path) {
        final RelativeLayout relativeLayout = homeActivity.baseView;
        View tmpView = relativeLayout.findViewWithTag(liveTag);
        final VideoPlayerView video;
        if (tmpView != null && tmpView instanceof VideoPlayerView) {
            video = (VideoPlayerView) tmpView;
            video.stopPlayback();
        } else {
            Space useLess = (Space) relativeLayout.findViewWithTag("LiveUseLess");
            relativeLayout.removeView(useLess);
            video = new VideoPlayerView(context, elementManager);
            relativeLayout.addView(video, livePiels, liveParams);
        }
        video.setTag(liveTag);
        PlayTask playTask = new PlayTask();
        playTask.view = video;
        playTask.type = 31;
        elementManager.playTaskList.put(liveTag, playTask);

        GLog.info("liveParams:" + liveParams.width + "--" + liveParams.height);
        final VideoPlayerView vv = video;

        // Restarts the player's current path; posted six seconds after buffering reports 0
        // percent, and removed when the stream prepares or when buffering reports 0 again.
        Runnable errorTask = () -> {
            GLog.info("Video runnable");
            vv.setVideoPath(vv.path, 1);
            vv.requestFocus();
            vv.start();
        };
        VideoPlayerView.playerCallback videoViewPlayerCallback = new VideoPlayerView.playerCallback() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra, final int flag) {
                GLog.error("直播流播放失败:" + what + "---" + extra);
                homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For what equal to 1 or MEDIA_ERROR_IO, or what and extra both 999, the
                        // player is removed and liveVideo rebuilds it on the UI thread with the
                        // same path; other errors leave it in place.
                        if(what == 1||what == MediaPlayer.MEDIA_ERROR_IO){
                            vv.stopPlayback();
                            relativeLayout.removeView(vv);
                            liveVideo(path);
                        }else if (what == 999&&extra==999){
                            vv.stopPlayback();
                            relativeLayout.removeView(vv);
                            liveVideo(path);
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra, int flag) {
                return false;
            }

            @Override
            public void onCloseMusic() {
                GLog.error("直播流播放关掉声音:");
            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                GLog.info("onBufferingUpdate:" + percent);

                if (percent == 0) {
                    // 缓冲停滞时6秒后重新播放
                    handler.removeCallbacks(errorTask);
                    handler.postDelayed(errorTask, 6000);
                }
            }

            @Override
            public void onUpdateSubtitle(String text) {

            }

            @Override
            public void onSeekComplete(MediaPlayer mp, int percent) {

            }

            @Override
            public void onPrepared(MediaPlayer mp, int flag) {
                handler.removeCallbacks(errorTask);
            }

            @Override
            public void onCompletion(MediaPlayer mp, int flag) {
                // A finished live stream is restarted from scratch with a new or reused player and
                // the same path.
                vv.stopPlayback();
                relativeLayout.removeView(vv);
                liveVideo(path);
            }
        };
        video.setPlayerCallbackListener(videoViewPlayerCallback);
        GLog.info("----------------"+path);
        video.setVideoPath(path, 1);
        video.requestFocus();
        video.start();
    }

    /**
     * Tag, plies index and layout of the latest http or rtsp live element, kept so liveVideo can
     * place its player where the element was laid out.
     */
    private String liveTag = null;
    private int livePiels = -1;
    private RelativeLayout.LayoutParams liveParams = null;

    /**
     * 直播播放
     */
    int playLiveElement(ElementXml elementXml, RelativeLayout relativeLayout) throws Exception {
        // Any source containing "http" goes through the server address lookup, rtsp sources
        // without "push" play directly through VideoPlayerView, and every other source goes to the
        // VLC path.
        String url = elementXml.src;
        int life;
        if (url.contains("http")) {
            life = httpLiveElement(elementXml, relativeLayout, true);
        } else if (url.startsWith("rtsp") && (!url.contains("push"))) {
            life = httpLiveElement(elementXml, relativeLayout, false);
        } else {
            life = udpliveElement(elementXml, relativeLayout);
        }
        return life;
    }

    /**
     * Records where the live player belongs; an existing video or VLC view under the tag is
     * stopped, else a Space tagged "LiveUseLess" holds the plies index until liveVideo swaps in
     * the real player.
     */
    private int httpLiveElement(ElementXml elementXml, RelativeLayout relativeLayout, boolean needGetPath) {
        elementManager.curEleLists.add(elementXml);
        String eleTag = elementXml.eleTag;
        liveTag = eleTag;
        livePiels = elementXml.regionXml.plies;
        liveParams = elementXml.elementLayoutParams;

        View tmpView = relativeLayout.findViewWithTag(eleTag);

        /** tmpView:视频文件 */
        if (tmpView != null && tmpView instanceof VideoPlayerView) {
            ((VideoPlayerView) tmpView).stopPlayback();
            /** vlc播放器*/
        } else if (tmpView != null && tmpView instanceof VlcPlayer) {
            ((VlcPlayer) tmpView).stopPlayback();
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_Shinevideoview);
            }
            Space useLess = new Space(context);
            useLess.setTag("LiveUseLess");
            relativeLayout.addView(useLess, elementXml.regionXml.plies);
        }

        // Life defaults to 600 seconds when 0 and is cut to the region's remaining life when the
        // raw life reaches it (life 900 with regLastLife 300 gives 300); the finish message is
        // sent for any positive life without checking needElementLifeFlag.
        int life = elementXml.life;
        if (life == 0) {
            life = 10 * 60;
        }
        Log.i("info", "life:  " + life);
        int testlife = elementXml.life;
        int reglastlife = elementXml.regionXml.regLastLife;
        if (reglastlife > 0 && testlife >= reglastlife) {
            life = reglastlife;
        }

        if (life > 0) {
            sendCurrentElementFinishMsg(elementXml, life);
        }

        /**需要上级返回播放地址*/
        if (needGetPath) {
            String[] srcs = elementXml.src.split("/");
            /** IP地址*/
            String ip = srcs[2];
            /** 节目ID*/
            String programId = srcs[3];
            String urlStr = "http://";
            if (elementXml.regionXml.templateXml.taskXml.distribution == 2) {
                urlStr += InfoUtil.getFTPIP();
            } else {
                urlStr += ip;
            }
            urlStr += "/manage/servers/playerURL.php?programid=" + programId;
            if(!"".equals(ip)){
                urlStr += "&ip="+ip;
            }

            new HttpGetLiveThread(urlStr, myHandler).start();
        } else {
            // A direct rtsp source is started by myHandler through MSG_PLAY_LIVE 500 ms later,
            // after the placeholder has been added.
            Message msg = Message.obtain();
            msg.what = MSG_PLAY_LIVE;
            msg.obj = elementXml.src;
            myHandler.sendMessageDelayed(msg, 500);
        }

        return life;
    }

    /**
     * Always plays into homeActivity.baseView rather than the layout passed in; life defaults to
     * 600 seconds and, unlike httpLiveElement, is not cut to the region's remaining life.
     */
    public int udpliveElement(ElementXml elementXml, RelativeLayout relativeLayout) {
        initLiveSurfaceViewByVlc(elementXml, homeActivity.baseView);
        elementManager.curEleLists.add(elementXml);
        int life = elementXml.life;
        if (life == 0) {
            life = 10 * 60;
        }

        if (life > 0) {
            sendCurrentElementFinishMsg(elementXml, life);
        }

        return life;
    }

    /**
     * 播放直播流对应的surfaceView
     * 使用Vlc进行
     */
    private void initLiveSurfaceViewByVlc(final ElementXml elementXml, final RelativeLayout relativeLayout) {
        // Always builds a new VlcPlayer: an old one under the tag is stopped, destroyed and
        // removed, and a view of another kind is torn down. On any error the player is destroyed
        // and rebuilt on the UI thread by calling this method again.
        String eleTag = elementXml.eleTag;
        GLog.info("tag:" + eleTag);
        View tmpView = relativeLayout.findViewWithTag(eleTag);
        GLog.info("tmpView:" + (tmpView != null) + "===" + (tmpView instanceof VlcPlayer));
        if (tmpView != null && tmpView instanceof VlcPlayer) {
            VlcPlayer oldPlayer = (VlcPlayer) tmpView;
            oldPlayer.stopPlayback();
            oldPlayer.onDestroy();
            GLog.info("removeView vlcPlayer");
            relativeLayout.removeView(oldPlayer);
        } else {
            if (tmpView != null) {
                clearTempView(relativeLayout, eleTag, tmpView, FLAG_VlcView);
            }
        }

        final VlcPlayer vlcplayer = new VlcPlayer(context, homeActivity.elementManager);
        vlcplayer.setTag(eleTag);
        PlayTask playTask = new PlayTask();
        playTask.type = 31;
        playTask.view = vlcplayer;
        elementManager.playTaskList.put(eleTag, playTask);

        RelativeLayout.LayoutParams layoutParams = elementXml.elementLayoutParams;
        relativeLayout.addView(vlcplayer, elementXml.regionXml.plies, layoutParams);
        vlcplayer.bringToFront();
        vlcplayer.requestFocus();
        vlcplayer.setPlayerCallbackListener(new VlcPlayer.playerCallback() {

            @Override
            public void onUpdateSubtitle(String subTitle) {

            }

            @Override
            public void onSeekComplete(org.videolan.libvlc.media.MediaPlayer mp, int seekTimes) {
            }

            @Override
            public void onPrepared(org.videolan.libvlc.media.MediaPlayer mp, int playTimes) {
            }

            @Override
            public void onCompletion(org.videolan.libvlc.media.MediaPlayer mp, int completeTimes) {
            }

            @Override
            public boolean onError(org.videolan.libvlc.media.MediaPlayer mp, int what, int extra, int flag) {
                homeActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        vlcplayer.stopPlayback();
                        vlcplayer.onDestroy();
                        relativeLayout.removeView(vlcplayer);
                        initLiveSurfaceViewByVlc(elementXml, relativeLayout);
                    }
                });
                return false;
            }

            @Override
            public boolean onInfo(org.videolan.libvlc.media.MediaPlayer mp, int what, int extra, int flag) {
                return false;
            }

            @Override
            public void onCloseMusic() {
            }

            @Override
            public void onBufferingUpdate(org.videolan.libvlc.media.MediaPlayer mp, int percent) {

            }
        });

        // The source is set and started on a new thread two seconds after the player is added.
        Flowable.just(vlcplayer).observeOn(Schedulers.newThread()).delay(2, TimeUnit.SECONDS).subscribe((vlcPlayer1) -> {
            GLog.info("----------------" + elementXml.src);
            vlcPlayer1.setVideoPath(elementXml.src, 1);
            GLog.info("===5====");
            vlcPlayer1.start();
        }, (Throwable t) -> {
            t.printStackTrace();
        });
    }

    public void pauseVideo() {
    }

    /**
     * Delays the finish by life seconds; life is a long, so life * 1000 is computed in long
     * arithmetic (10 gives 10000 ms).
     */
    private void sendCurrentElementFinishMsg(ElementXml elementXml, long life) {
        Message msg = Message.obtain();

        msg.obj = elementXml;
        msg.what = ElementManager.MSG_CURRENT_ELEMENT_FINISH;
        handler.sendMessageDelayed(msg, life * 1000);
    }


    /**
     * Sends the finish message at once, used when a player reports completion or error.
     */
    public void sendCurrentElementFinishMsg(ElementXml elementXml) {
        Message msg = Message.obtain();
        msg.obj = elementXml;
        msg.what = ElementManager.MSG_CURRENT_ELEMENT_FINISH;
        handler.sendMessage(msg);
    }

    /**
     * Static, so the latest video life timer is shared by every instance and replaced each time a
     * video with a positive life starts.
     */
    private static MyTimer timer;

    /**
     * 清理视频播放的定时器
     */
    public void clearVideoTimer() {
        // Cancels and purges the current video timer and drops the reference so the next video
        // starts with no pending expiry.
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /***
     * 清除之前播放的多图相关缓存
     */
    public void clearMyAbsTagCache() {
        // Besides clearing the manager's play state, resets groupViewId so new group views number
        // from 1 again.
        elementManager.clearAllPlay();
        groupViewId = 0;
    }

    /**
     * 播放判断列表中是否只有一个元素
     *
     * @param elementXml
     */
    private boolean judgeJustOneElement(ElementXml elementXml) {
        // True only when the manager holds exactly one task, that task has exactly one template,
        // and the element's region has exactly one element; a null task list or element list
        // counts as zero and a null template list gives false.
        int taskSize = (elementManager.taskXmlLinkedList != null) ? elementManager.taskXmlLinkedList.size() : 0;
        boolean isTaskInOne = (taskSize == 1);
        if (!isTaskInOne) {
            return false;
        } else {
            isTaskInOne = elementXml.regionXml.templateXml.taskXml.templateXmls != null ? (elementXml.regionXml.templateXml.taskXml.templateXmls.size() == 1) : false;
            if (!isTaskInOne) {
                return false;
            } else {
                int eleCount = (elementXml.regionXml.elementXmls == null) ? 0 : elementXml.regionXml.elementXmls.size();
                Log.i("info", "eleCount " + eleCount);
                return (eleCount == 1);
            }
        }
    }

    /**
     * 初始化视频播放器
     */
    private void initVideoPlayer(final String eleS_Path, final RegionXml regionXml, RelativeLayout relativeLayout, final VideoPlayerView videoView, final long startTime, final int elementIndex) {
        // Region-based variant that finds the element by index for finish messages. On completion
        // it subtracts played seconds from regLastLife like the element variant; on error it
        // cancels the video timer, schedules a finish after 5 seconds, shows a centred toast and
        // sets videoErrorlife to 5 for playVideoElement to return.
        videoHaveStartFlag = false;
        videoView.setPlayerCallbackListener(new VideoPlayerView.playerCallback() {

            @Override
            public void onPrepared(MediaPlayer mp, int i) {
                videoView.start(regionXml.templateXml.taskXml);
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoHaveStartFlag = true;
                        if (needPauseVideoVolumeFlag) {
                            videoView.pauseVolume();
                            needPauseVideoVolumeFlag = false;
                        }
                    }
                }, 1000);
            }

            @Override
            public void onUpdateSubtitle(String subTitle) {

            }

            @Override
            public void onSeekComplete(MediaPlayer mp, int i) {

            }

            @Override
            public void onCompletion(MediaPlayer arg0, int arg1) {
                Log.i("info", "视频元素已经播放完");
                videoView.stopPlayback();
                long playtime = System.currentTimeMillis() - startTime;
                int nowtaskId = regionXml.templateXml.taskXml.id;
                int nowtemId = regionXml.templateXml.id;
                if (elementManager.currentPlayTaskCount == nowtaskId && elementManager.currentPlayTemplateCount == nowtemId) {
                    regionXml.regLastLife -= (playtime / 1000);
                }
                sendCurrentElementFinishMsg(regionXml.elementXmls.get(elementIndex));
            }

            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2, int flag) {
                clearVideoTimer();
                sendCurrentElementFinishMsg(regionXml.elementXmls.get(elementIndex), 5);
                try {
                    String text = "提示：" + eleS_Path + "视频解析出错,请检查片源!";
                    Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                videoErrorlife = 5;
                Log.i("info", eleS_Path + "视频解析出错，无法播放，错误信息：" + arg1 + "," + arg2);
                return true;
            }

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra, int flag) {
                return false;
            }

            @Override
            public void onCloseMusic() {
            }

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        if (eleS_Path != null) {
            videoView.setVideoPath(eleS_Path, 1);
        }
    }


    /**
     * Sends a HEAD request with a new client each call and returns its status code, or -1 when any
     * exception occurs.
     */
    private int getRespStatus(String webUrl) {
        int code = -1;
        try {
            HttpHead head = new HttpHead(webUrl);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(head);
            StatusLine sLine = httpResponse.getStatusLine();
            code = sLine.getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GLog.info("getRespStatus:" + code);
        return code;
    }

    /**
     * The first matching branch runs: a view is torn down only when its kind differs from the
     * flag, so flag FLAG_MyWebView with a VideoPlayerView under the tag stops and removes the
     * player. The AbsoluteLayout branch destroys the inner flash view and removes the "_abs"
     * wrapper.
     */
    private void clearTempView(RelativeLayout relativeLayout, String eleTag, View tmpView, int flag) {
        if (flag != FLAG_Shinevideoview && tmpView instanceof VideoPlayerView) {
            VideoPlayerView videoPlayerView = (VideoPlayerView) tmpView;
            videoPlayerView.stopPlayback();
            relativeLayout.removeView(tmpView);
        } else if (flag != FLAG_MyWebView && tmpView instanceof MyWebView) {
            MyWebView myWebView = (MyWebView) tmpView;
            myWebView.clearCache(true);
            relativeLayout.removeView(tmpView);
            myWebView.removeAllViews();
            myWebView.onDestroyWebView();
            relativeLayout.removeView(tmpView);
        } else if (flag != FLAG_FlashWebView && tmpView instanceof AbsoluteLayout) {
            AbsoluteLayout absoluteLayout = (AbsoluteLayout) relativeLayout
                    .findViewWithTag(eleTag + "_abs");
            View webView = absoluteLayout.findViewWithTag(eleTag);
            if (webView != null && webView instanceof MyFlashWebView) {
                ((MyFlashWebView) webView).onDestroyFlashWebView();
            }
            if (absoluteLayout != null) {
                relativeLayout.removeView(absoluteLayout);
            }
        } else if (flag != FLAG_ShineGroupImageView && tmpView instanceof ShineGroupImageView) {
            ShineGroupImageView msgv = (ShineGroupImageView) tmpView;
            msgv.removeAllViews();
            relativeLayout.removeView(tmpView);
        } else if (flag != FLAG_ShineSingleImageView && tmpView instanceof ShineSingleImageView) {
            ShineSingleImageView imagev = (ShineSingleImageView) tmpView;
            imagev.clearImageCache();
            relativeLayout.removeView(tmpView);
        } else if (flag != FLAG_VlcView && tmpView instanceof VlcPlayer) {
            relativeLayout.removeView(tmpView);
            VlcPlayer vlcPlayer = (VlcPlayer) tmpView;
            vlcPlayer.stopPlayback();
            vlcPlayer.onDestroy();
        }
    }

    /**
     * Copies the libvlcjni.so asset into the app's files directory in 1 KB chunks, creating the
     * directory if needed; an existing file returns at once and IO errors are only logged.
     */
    private void CopyVlcLibToData() {
        File dir = new File("/data/data/shine.shineplayer/files/libvlcjni.so");
        if (dir.exists()) {
            return;
        } else {
            File data = new File("/data/data/shine.shineplayer/files");
            if (!data.exists()) {
                data.mkdirs();
                InfoUtil.chmodFileDir(data);
            }
        }
        try {
            dir.createNewFile();
            InfoUtil.chmodFileDir(dir);
            InputStream is = context.getAssets().open("libvlcjni.so");

            FileOutputStream fileOutputStream = new FileOutputStream(dir);
            byte[] buff = new byte[1024];
            int hasRead = 0;
            while ((hasRead = is.read(buff)) != -1) {
                fileOutputStream.write(buff, 0, hasRead);
                fileOutputStream.flush();
            }
            is.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Script interface that only logs the HTML it is given.
     */
    class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            GLog.info("html5url:" + html);
        }
    }

    /**
     * 播放视频元素出错时返回的生命期标记
     */
    int videoErrorlife = -1;

    /**
     * Registered on each new MyWebView under "Callobject". Methods that need the UI hand work to
     * homeActivity.homeHandler, taskManager.handler or the main thread instead of touching views
     * directly.
     */
    public class Callobject {

        /**
         * 文本转语音
         */
        @org.xwalk.core.JavascriptInterface
        public void playVoice(final String callText) {
            // Raises the pause flag before speaking, so a playing video is muted by pauseVolume or
            // by the runnable posted after onPrepared.
            needPauseVideoVolumeFlag = true;
            Log.i("info", "playVoice--->callText:" + callText);
            TtsThread.getInstance().StartTtsThread(callText, context);
        }


        /**
         * 日期
         */
        @org.xwalk.core.JavascriptInterface
        public String getDateTime() {
            // Returns "yyyy-MM-dd HH:mm " followed by a weekday number with Monday as 1 and Sunday
            // as 7: Sunday's DAY_OF_WEEK of 1 becomes 0 and is then mapped to 7, and a Wednesday
            // ends in 3.
            Calendar calendar = Calendar.getInstance();
            Date date = new Date();
            calendar.setTime(date);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm ");
            int t = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            if (0 == t) {
                t = 7;
            }
            String dateTime = sdf.format(date) + t;
            return dateTime;
        }

        /**
         * 读卡
         */
        @org.xwalk.core.JavascriptInterface
        public void GetChinaIdentityCardInfo(int nUsbHardwardID, String strMethodName, int nParam, String strParam1, String strParam2) {
            // Same as the six-argument read with needCode false.
            GetChinaIdentityCardInfo(nUsbHardwardID, strMethodName, nParam, strParam1, strParam2, false);
        }


        /**
         * Runs read steps 1 and 2 with a count of 20, then parses strParam1 as two digits of
         * address, two of sector, "60" or "61" for key type 0 or 1, and the rest as key:
         * "0203611234" gives address 2, sector 3, type 1, key "1234". A short, null or non-numeric
         * string returns before step 3.
         */
        @org.xwalk.core.JavascriptInterface
        public void GetChinaIdentityCardInfo(int nUsbHardwardID, String strMethodName, int nParam, String strParam1, String strParam2, boolean needCode) {
            GLog.info("nUsbHardwardID:" + nUsbHardwardID + "--strMethodName:" + strMethodName + "==runTime:" + nParam + "==strParam1:" + strParam1 + "==strParam2:" + strParam2 + "==needCode:" + needCode);
            MingTaiCardReader.ReadCardInfo card = MingTaiCardReader.getInstance().new ReadCardInfo();
            card.readNeedCode = needCode;
            card.count = 20;
            MingTaiCardReader.getInstance().read(1, card);
            MingTaiCardReader.getInstance().read(2, card);
            try {
                card.addr = Integer.parseInt(strParam1.substring(0, 2));
                card.nSector = Integer.parseInt(strParam1.substring(2, 4));
                if (strParam1.substring(4, 6).equals("60")) {
                    card.type = 0;
                } else if (strParam1.substring(4, 6).equals("61")) {
                    card.type = 1;
                }
                card.key = strParam1.substring(6);
            } catch (Exception e) {
                return;
            }
            MingTaiCardReader.getInstance().read(3, card);
        }

        /**
         * AIDL打印
         */
        @org.xwalk.core.JavascriptInterface
        public int PrintXml(String strXmlToPrint) {

            // Returns -1 when there is no activity, otherwise the activity's print result.
            int result = -1;
            if (null != homeActivity) {
                result = homeActivity.aidlPrintXml(strXmlToPrint);
            }
            Log.i("info", "PrintXml--->xml:" + strXmlToPrint + ",return:" + result);
            return result;
        }

        /**
         * AIDL缺纸检测
         */
        @org.xwalk.core.JavascriptInterface
        public int CheckPaper() {
            // Returns -1 when there is no activity, otherwise the activity's paper check result.
            int result = -1;
            if (null != homeActivity) {
                result = homeActivity.aidlCheckPaper();
            }
            Log.i("info", "CheckPaper--->return:" + result);
            return result;
        }

        /**
         * 读本地文件保存的数据
         */
        @org.xwalk.core.JavascriptInterface
        public String getFileData(String fileName) {
            // Reads /sdcard/SmartClass/data/<name>.json; an empty name, missing file or read error
            // gives "{}", and lines are joined with no separators between them.
            if (null == fileName || "".equals(fileName)) {
                return "{}";
            }
            File file = new File("/sdcard/SmartClass/data/" + fileName + ".json");
            if (!file.exists()) {
                return "{}";
            }

            StringBuilder sb = new StringBuilder();
            FileReader fr = null;
            BufferedReader read = null;
            try {
                fr = new FileReader(file);
                read = new BufferedReader(fr);
                String s = "";
                while ((s = read.readLine()) != null) {
                    sb.append(s);
                }
                return sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return "{}";
            } finally {
                try {
                    if (null != read) {
                        read.close();
                    }
                    if (null != fr) {
                        fr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * 存数据到本地，数据为空时删除文件
         */
        @org.xwalk.core.JavascriptInterface
        public boolean setFileData(String fileName, String jsonData) {
            // Rejects a path that the helper places outside the data folder, creating the folder
            // and file when missing. An empty jsonData deletes the file and returns the delete
            // result; otherwise the file is overwritten with the string's bytes in the default
            // charset. An IOException while creating the file is only logged before the write is
            // attempted.
            File file = new File("/sdcard/SmartClass/data/" + fileName + ".json");
            GLog.info("file.exists:" + fileName + "==" + file.exists() + "==" + jsonData);
            if (!FtpSrcPathParseHandler.isInsideFolder("/sdcard/SmartClass/data", file)) {
                return false;
            }
            if (!file.exists()) {
                try {
                    File dir = new File("/sdcard/SmartClass/data/");
                    if (!dir.exists()) {
                        if (dir.mkdirs()) {
                            dir.canRead();
                            dir.canWrite();
                        } else {
                            return false;
                        }
                    }
                    if (!file.createNewFile()) {
                        return false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (jsonData.equals("")) {
                return file.delete();
            } else {
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(file);
                    out.write(jsonData.getBytes(), 0, jsonData.getBytes().length);
                    out.flush();
                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (null != out) {
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * 打开拍照摄像头
         */
        @org.xwalk.core.JavascriptInterface
        public void openTakePictureCamera() {
            // Asks the activity's handler to open the picture camera.
            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_OPEN_PICTURE);
        }

        /**
         * 开启视频通话
         */
        @org.xwalk.core.JavascriptInterface
        public void openMediaCamera(int left, int top, int width, int height) {
            // The camera rectangle travels as int[] {left, top, width, height} in msg.obj.
            GLog.info("openMediaCamera123123");
            int[] args = {left, top, width, height};
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_OPEN_CAMERA, 0, 0, args).sendToTarget();
        }

        /**
         * 拍照
         */
        @org.xwalk.core.JavascriptInterface
        public void takePicture(String imageName) {
            // The image name travels in msg.obj to the activity's handler.
            GLog.info("take Picture name:" + imageName);
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_TAKE_PICTURE, 0, 0, imageName).sendToTarget();
        }

        /**
         * 启动录音
         */
        @org.xwalk.core.JavascriptInterface
        public void startRecorder(String str) {
            homeActivity.startRecorder(str);
        }

        /**
         * 停止录音
         */
        @org.xwalk.core.JavascriptInterface
        public void stopRecorder() {
            homeActivity.stopRecorder();
        }

        /**
         * 关闭摄像头
         */
        @org.xwalk.core.JavascriptInterface
        public void closeCamera() {
            // Asks the activity's handler to close the camera.
            GLog.info("JavascriptInterface closeCamera");
            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_CLOSE_CAMERA);
        }


        /**
         * 开启人脸识别
         */
        @org.xwalk.core.JavascriptInterface
        public void openFaceCamera(int left, int top, int width, int height) {
            // The face camera rectangle travels as int[] {left, top, width, height} in msg.obj.
            int[] args = {left, top, width, height};
            GLog.info("x:" + left + "==" + top + "==" + width + "==" + height);
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_OPEN_FACE, 0, 0, args).sendToTarget();
        }

        /**
         * 关闭人脸识别
         */
        @org.xwalk.core.JavascriptInterface
        public void closeFaceCamera() {
            // Asks the activity's handler to close face recognition.
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_CLOSE_FACE).sendToTarget();
        }

        /**
         * 传递本机MAC地址到js
         */
        @org.xwalk.core.JavascriptInterface
        public String getMac() {
            // Returns the MAC address cached in InfoUtil.
            return InfoUtil.macAddress;
        }

        @org.xwalk.core.JavascriptInterface
        public String getServeIp() {
            return InfoUtil.getServerSrc();
        }

        /**
         * Starts a download round at attempt mode 0 with the curl downloader; progress and the
         * result reach the page through its android(...) script function.
         */
        @org.xwalk.core.JavascriptInterface
        public void downLoad(String name, String[] paths, String[] check, boolean needDel, boolean needDelWeb) {
            GLog.info("name:" + name + "===" + paths);
            downLoadWith(name, paths, 0, check, needDel, true, needDelWeb);
        }

        /**
         * Same as the five-argument download with needDelWeb true, so a delete pass targets .jpg
         * files.
         */
        @org.xwalk.core.JavascriptInterface
        public void downLoad(String name, String[] paths, String[] check, boolean needDel) {
            downLoadWith(name, paths, 0, check, needDel, true, true);
        }

        /**
         * 上传文件
         *
         * @param src
         * @param type
         */
        @org.xwalk.core.JavascriptInterface
        public void uploadFile(String src, String userId, int type) {
            // The userId argument is stored as the bean's path and the bean is handed to the
            // activity's handler for the upload.
            GLog.info("uploadFile:" + src + "==path:" + userId + "==type:" + type);

            UploadBean uploadBean = new UploadBean();
            uploadBean.src = src;
            uploadBean.path = userId;
            uploadBean.type = type;

            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_UPLOAD_FILE, 0, 0, uploadBean).sendToTarget();
        }

        /**
         * 播放文字
         *
         * @param textTemp
         * @param textStartTime
         * @param startTime
         * @param endDate
         * @param endTime
         * @param taskId
         */
        @org.xwalk.core.JavascriptInterface
        public void playText(String textTemp, String textStartTime, String startTime, String endDate, String endTime, final int taskId) {
            // Builds a rolling text task with fixed styling (size 48, speed 40, white text on a
            // fully transparent background, 140 right margin, 140 left margin in landscape or 10
            // in portrait) and the page's start and end times, then queues it on the task
            // manager's handler as MSG_ADD_TEXT.
            GLog.info("playText:" + textTemp + "==" + textStartTime + "==" + startTime + "==" + endDate + "==" + endTime + "==" + taskId);
            TextTaskXml textTaskXml = new TextTaskXml();
            textTaskXml.taskType = 1;
            textTaskXml.content = textTemp;
            textTaskXml.font = "-";
            textTaskXml.id = taskId;
            textTaskXml.size = 48;
            textTaskXml.rollHeight = 10;
            if (HomeActivity.realXSize > HomeActivity.realYSize) {
                textTaskXml.left = 140;
            } else {
                textTaskXml.left = 10;
            }
            textTaskXml.right = 140;
            textTaskXml.hexcolor = "#FFFFFF";
            textTaskXml.hexbackground = "#00FFFFFF";

            textTaskXml.sendDate = textStartTime;
            textTaskXml.sendTime = startTime;
            textTaskXml.endDate = endDate;
            textTaskXml.endTime = endTime;
            // lastlogin records the creation time in milliseconds as a string.
            textTaskXml.lastlogin = System.currentTimeMillis() + "";
            textTaskXml.speed = 40f;
            Message message = homeActivity.taskManager.handler.obtainMessage();
            message.what = TaskManager.MSG_ADD_TEXT;
            message.obj = textTaskXml;
            message.sendToTarget();

        }

        /**
         * 停止当前滚动文字播放
         *
         * @param taskId
         */
        @org.xwalk.core.JavascriptInterface
        public void stopText(final int taskId) {
            // The task id is boxed into msg.obj for MSG_REMOVE_TEXT on the task manager's handler.
            GLog.info("webView stop Text:" + taskId);
            Message message = homeActivity.taskManager.handler.obtainMessage();
            message.what = TaskManager.MSG_REMOVE_TEXT;
            message.obj = taskId;
            message.sendToTarget();
        }

        /**
         * 删除图片
         *
         * @param paths
         */
        @org.xwalk.core.JavascriptInterface
        public void deleteImg(String[] paths) {

            // Deletes each named image only when it exists and the helper places it inside
            // /sdcard/assets/img; other names are skipped silently.
            for (String name : paths) {
                File img = new File("/sdcard/assets/img/" + name);
                if (img.exists() && FtpSrcPathParseHandler.isInsideFolder("/sdcard/assets/img", img)) {
                    img.delete();
                }
            }
        }

        /**
         * 打开设置弹框
         */
        @org.xwalk.core.JavascriptInterface
        @SuppressLint("CheckResult")
        public void openSettingDialog() {
            // The dialog is created and shown on the main thread, since this method is called from
            // the script bridge.
            Flowable.just("").observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
                GLog.info("ThreadId:" + Thread.currentThread().getId());
                SmartClassPasswordDialog dialog = new SmartClassPasswordDialog(homeActivity, R.style.UsbSelecterDialog);
                dialog.show();
            });
        }

        /**
         * 打开播放直播流
         */
        @org.xwalk.core.JavascriptInterface
        public void openLive(String url) {
            // Without a rectangle the bean's array stays unset and the activity decides where the
            // stream appears.
            Message message = homeActivity.homeHandler.obtainMessage();
            message.what = HomeActivity.MSG_OPEN_LIVE;
            LiveBean liveBean = new LiveBean();
            liveBean.path = url;
            message.obj = liveBean;
            message.sendToTarget();
        }

        /**
         * 在指定位置打开播放直播流
         */
        @org.xwalk.core.JavascriptInterface
        public void openLive(String url, int x, int y, int width, int height) {
            // The rectangle is attached only when both width and height are non-zero, so a zero
            // size behaves like the one-argument call.
            GLog.info("x:" + x + "==" + y + "==" + width + "==" + height);
            Message message = homeActivity.homeHandler.obtainMessage();
            message.what = HomeActivity.MSG_OPEN_LIVE;
            LiveBean liveBean = new LiveBean();
            liveBean.path = url;
            if(width!=0&&height!=0)
            liveBean.array = new int[]{x,y, width, height};
            message.obj = liveBean;
            message.sendToTarget();
        }
        /**
         * 关闭播放直播流
         */
        @org.xwalk.core.JavascriptInterface
        public void closeLive() {
            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_CLOSE_LIVE);
        }

        /**
         * 读卡+读身份证,同时使用接口
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void GetReadCardString(String cardNumber) {
            // Stores the card number for five seconds; each new read cancels the pending clear and
            // re-arms it.
            GLog.info("cardNumber:" + cardNumber);
            homeActivity.nowCardId = cardNumber;
            handler.removeCallbacks(clearNowCardId);
            handler.postDelayed(clearNowCardId, 5000);
        }

        /**
         * 重新连接读卡器
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void reConnectUSB() {
            // Asks the activity's handler to reconnect the card reader.
            homeActivity.homeHandler.sendEmptyMessage(HomeActivity.MSG_OPEN_READ_CARD);
        }

        /**
         * 截屏
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void takeScreen(String name) {
            // The screenshot name travels in msg.obj.
            homeActivity.homeHandler.obtainMessage(HomeActivity.MSG_TAKE_SCREEN, name).sendToTarget();
        }

        /**
         * 显示文字
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void showText() {
            // Sets the static hide flag read by ShineTextView, so the change applies to every text
            // view.
            ShineTextView.hideFlg = false;
        }

        /**
         * 隐藏文字
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void hideText() {
            // Sets the static hide flag read by ShineTextView, so the change applies to every text
            // view.
            ShineTextView.hideFlg = true;
        }

        /**
         * 设置播放音量
         *
         * @param value 0-100
         */
        @org.xwalk.core.JavascriptInterface
        public void setVolume(int value) {
            // Maps 0-100 onto the music stream's own range, truncating: with a maximum of 15, a
            // value of 50 gives 7.5 and sets 7. Flag 0 changes the volume without showing system
            // UI.
            int usevalue = value;
            AudioManager audioManager = (AudioManager) homeActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            usevalue = (int)(value*(max/100.0f));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, usevalue, 0);
        }

        /**
         * 获取播放音量
         */
        @org.xwalk.core.JavascriptInterface
        public int getVolume() {
            // Returns the raw music-stream index from 0 to the stream maximum, not the 0-100 scale
            // setVolume takes, or 50 when no audio service is available.
            AudioManager audioManager = (AudioManager) homeActivity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            } else {
                return 50;
            }
        }
        /**
         * 获得学校ID
         *
         */
        @org.xwalk.core.JavascriptInterface
        public String getSchoolId() {
            // Returns the school id held in InfoUtil.
            return InfoUtil.schoolId;
        }

        /**
         * 设置学校ID
         *
         */
        @org.xwalk.core.JavascriptInterface
        public void setSchoolId(String schoolId) {
            // Changes the static school id, which later image and face downloads put into their
            // FTP paths.
            InfoUtil.schoolId = schoolId;
            GLog.info("设置了SchoolId:"+schoolId);
        }

        /**
         * 下载班级人脸
         */
        @org.xwalk.core.JavascriptInterface
        public void downClassFace(String classId) {
            // Starts the class face download at attempt mode 0.
            downLoadClassJson(classId,0);
        }

        /**
         * 下载教室人脸
         */
        @org.xwalk.core.JavascriptInterface
        public void downRoomFace(String roomId) {
            // Starts the room face download at attempt mode 0.
            downLoadRoomJson(roomId,0);
        }

        /**
         * 用教室人员列表更新人脸
         */
        @org.xwalk.core.JavascriptInterface
        public void setPersons(String filePath ,int roomId) {
            // Hands the room's user_ks.json list under /sdcard/MediaPlay/FaceCode/room and the
            // room id to the activity's setPersons.
            homeActivity.homeFlavors.setPersons("/sdcard/MediaPlay/FaceCode/room/user_ks.json",roomId);
        }

        /**
         * 开门
         */
        @org.xwalk.core.JavascriptInterface
        public void openDoor() {
            // Delegates to the activity's openDoor.
            homeActivity.openDoor();
        }

        /**
         * 关门
         */
        @org.xwalk.core.JavascriptInterface
        public void closeDoor() {
            // Delegates to the activity's closeDoor.
            homeActivity.closeDoor();
        }

        /**
         *播放MW数据
         */
        @org.xwalk.core.JavascriptInterface
        public void playMW(String base64) {
            // Decodes the Base64 text with default flags, overwrites /sdcard/MediaPlay/MW.wav,
            // then prepares a MediaPlayer asynchronously that starts when prepared and, on
            // completion, releases itself and calls the page's playMWFinish(). Any failure is only
            // logged and the page gets no callback.
            File file = new File("/sdcard/MediaPlay/MW.wav");
            try {
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    file.canRead();
                    file.canWrite();
                }
                FileOutputStream outputStream = new FileOutputStream(file, false);
                outputStream.write(Base64.decode(base64, 0));
                outputStream.flush();
                outputStream.close();
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(file.getPath());
                mediaPlayer.setOnPreparedListener(android.media.MediaPlayer::start);
                mediaPlayer.setOnCompletionListener((s) -> {
                    s.release();
                    elementManager.loadJsMethod("playMWFinish()");
                });
                mediaPlayer.prepareAsync();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /*函数名称:subscribeToTopic
       函数功能:订阅mqtt topic
       入口参数:mqtt topic
       出口参数:订阅结果
         */
        @org.xwalk.core.JavascriptInterface
        public boolean subscribeToTopic(String topic) {
            // Delegates to the static MQTT manager on SocketServerService and returns its
            // subscribe result.
            return SocketServerService.mqttManager.addSubscribeToTopic(topic);
        }

        /*函数名称:disSubscribeToTopic
       函数功能:取消订阅mqtt topic
       入口参数:mqtt topic
       出口参数:取消订阅结果
         */
        @org.xwalk.core.JavascriptInterface
        public boolean disSubscribeToTopic(String topic) {
            // Delegates to the static MQTT manager and returns its unsubscribe result.
            return SocketServerService.mqttManager.disSubscribe(topic);
        }

        /*函数名称:sendMqtt
       函数功能:发送mqtt消息
       入口参数:mqtt topic&content
       出口参数:无
         */
        @org.xwalk.core.JavascriptInterface
        public void sendMqtt(String topic, String content) {
            // Note the manager takes the content first and the topic second.
            SocketServerService.mqttManager.send(content, topic);
        }


    }

    /**
     * On a new thread, ensures the class folder exists through a root mkdir, then an empty classId
     * downloads the whole class face list and any other id downloads a single JSON file. On the
     * main thread, the fixed success text reports faceClassList success, a result containing
     * "success" reports <classId>.json success, and anything else reports failure. A null result
     * or an exception is an error in RxJava and retries as mode 1, then mode 2, before reporting
     * failure.
     */
    @SuppressLint("CheckResult")
    public void downLoadClassJson(final String classId, final int mode) {
        GLog.info("downLoadClassJson:"+classId);
        Flowable.just("").subscribeOn(Schedulers.newThread()).map((s) -> {
            File file = new File("/sdcard/MediaPlay/FaceCode/class/");
            if (!file.exists()) {
                new SystemManager().RootCommand("mkdir -p /sdcard/MediaPlay/FaceCode/class/");
            }
            String canDownload = null;
            if ("".equals(classId)) {
                canDownload = new FtpDownLoadByJava(homeActivity).downloadListFile("SchoolFTP/" + InfoUtil.schoolId + "/classFaceCode","/sdcard/MediaPlay/FaceCode/class",mode);
            } else {
                if ("no_system".equals("m3288")||"without_system_sign".equals("megvii")){
                    canDownload = new FtpDownLoadByJava(homeActivity).downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/classFaceCode/" + classId + "_ks.json", "/sdcard/MediaPlay/FaceCode/class/" + classId + "_ks.json", mode, "-1");
                }else {
                    canDownload = new FtpDownLoadByJava(homeActivity).downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/classFaceCode/" + classId + ".json", "/sdcard/MediaPlay/FaceCode/class/" + classId + ".json", mode, "-1");
                }
            }
            return canDownload;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
            // 当webView下载完成回调
            if (s.equals("下载成功")) {
                elementManager.loadJsMethod("android('{\"name\":\"faceClassList\",\"action\":\"downloadFile\",\"content\":\"success\"}')");
            } else {
                if (s.contains("success")) {
                    elementManager.loadJsMethod("android('{\"name\":\"" + classId + ".json\",\"action\":\"downloadFile\",\"content\":\"success\"}')");
                } else {
                    elementManager.loadJsMethod("android('{\"name\":\"faceClassList\",\"action\":\"downloadFile\",\"content\":\"failed\"}')");
                }
            }
        }, (throwable) -> {
            int nextMode = mode + 1;
            if (nextMode == 3) {

                elementManager.loadJsMethod("android('{\"name\":\"faceClassList\",\"action\":\"downloadFile\",\"content\":\"failed\"}')");
            } else {
                downLoadClassJson(classId, nextMode);
            }
        });
    }

    /**
     * 更新face结构
     */
    @SuppressLint("CheckResult")
    public void downLoadRoomJson(final String roomId, final int mode) {
        // Ensures the room folder exists, then fetches the room's JSON and the teacher list and
        // reports success when the room file's result contains "success". In the success handler
        // megviiHasChanged is set to true whatever the result, but not when the stream ends with
        // an error. Errors retry up to mode 2 like the class download.
        GLog.info("downLoadRoomJson:"+roomId);
        Flowable.just("").subscribeOn(Schedulers.newThread()).map((s) -> {
            File file = new File("/sdcard/MediaPlay/FaceCode/room/");
            if (!file.exists()) {
                new SystemManager().RootCommand("mkdir -p /sdcard/MediaPlay/FaceCode/room/");
            }
            String canDownload = null;
            FtpDownLoadByJava ftpDownLoadByJava = new FtpDownLoadByJava(homeActivity);
            if("no_system".equals("m3288")||"without_system_sign".equals("megvii")){
                canDownload = ftpDownLoadByJava.downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/roomFaceCode/" + roomId + "_ks.json", "/sdcard/MediaPlay/FaceCode/room/" + roomId + "_ks.json", mode, "-1");
                //获取老师列表
                ftpDownLoadByJava.downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/roomFaceCode/teacher_ks.json", "/sdcard/MediaPlay/FaceCode/room/teacher_ks.json", mode, "-1");
                // 获取用户列表
                ftpDownLoadByJava.downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/roomFaceCode/user_ks.json", "/sdcard/MediaPlay/FaceCode/room/user_ks.json", mode, "-1");
                // 获取人脸数据库
                String uDB1 = ftpDownLoadByJava.downloadFile("", "SchoolFTP/" + InfoUtil.schoolId + "/user/studentFaceCode/facepass.db", "/sdcard/facepass.db", mode, "-1");
                if (uDB1.contains("success")) {
                    GLog.info("download db success.");
                    homeActivity.homeFlavors.activate("", "", null);
                }
            }else {
                canDownload = ftpDownLoadByJava.downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/roomFaceCode/" + roomId + ".json", "/sdcard/MediaPlay/FaceCode/room/" + roomId + ".json", mode, "-1");
                //获取老师列表
                ftpDownLoadByJava.downloadFile(InfoUtil.curlPwd, "SchoolFTP/" + InfoUtil.schoolId + "/roomFaceCode/teacher.json", "/sdcard/MediaPlay/FaceCode/room/teacher.json", mode, "-1");
            }
            return canDownload;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((s) -> {
            // 当webView下载完成回调
            if (s.contains("success")) {
                elementManager.loadJsMethod("android('{\"name\":\"" + roomId + ".json\",\"action\":\"downloadFile\",\"content\":\"success\"}')");
            } else {
                elementManager.loadJsMethod("android('{\"name\":\"faceRoomList\",\"action\":\"downloadFile\",\"content\":\"failed\"}')");
            }
            ElementPlayerImpl.megviiHasChanged = true;
        }, (throwable) -> {
            int nextMode = mode + 1;
            if (nextMode == 3) {
                elementManager.loadJsMethod("android('{\"name\":\"faceRoomList\",\"action\":\"downloadFile\",\"content\":\"failed\"}')");
            } else {
                downLoadRoomJson(roomId, nextMode);
            }
        });
    }

}
