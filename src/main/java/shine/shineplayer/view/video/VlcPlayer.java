/*
 * Wraps a libVLC media player in a SurfaceView so one screen region can play a local file, a URL
 * or an RTSP-relayed stream, and reports progress to one playerCallback. A path goes in through
 * setVideoPath(), which may register an RTSP source with the hosting HomeActivity and then calls
 * openPlayer(). openPlayer() also runs from surfaceCreated(), and it builds a player only once
 * both a URI and a surface holder exist. mCurrentState tracks where the player is and mTargetState
 * tracks where callers want it, so start(), pause() and seekTo() called early are carried out
 * later by the prepared, size-changed and surface-changed listeners. The static fields
 * isVoiceOpen, mediaName, timeToStart and interCutMediaSeek are shared by every instance.
 */
package shine.shineplayer.view.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.media.MediaPlayer;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.play.ElementManager;
import shine.shineplayer.xml.TaskXml;

@SuppressLint("NewApi")
public class VlcPlayer extends SurfaceView {

    private String TAG = "VideoPlayView";

    /**
     * Kept per instance, like mTargetState.
     */
    private int mCurrentState;

    /**
     * Shared by all instances and written by setVoice(). While it is false, onPrepared() and both
     * start methods mute the player with setVolume(0, 0) before starting it.
     */
    public static boolean isVoiceOpen = true;

    public String path;

    /**
     * Set to the URI path by openPlayer(). On completion it is cleared to empty unless the element
     * manager is in inter-cut mode.
     */
    private static String mediaName = "";

    /**
     * Wall-clock milliseconds recorded when playback starts outside inter-cut mode, shifted
     * forward by any resume offset that is applied. It is reset to 0 on completion outside
     * inter-cut mode.
     */
    private static long timeToStart;

    /**
     * isInPlaybackState() treats ERROR, IDLE and PREPARING as not playable, so PREPARED, PLAYING,
     * PAUSED and PLAYBACK_COMPLETED allow direct player calls.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Shared resume offset in milliseconds. When it is positive and inter-cut mode is off, the
     * next start seeks there and resets it to 0, so only one start uses it.
     */
    public static int interCutMediaSeek;


    /**
     * Set by onPrepared() and cleared on completion or release. release(true) calls stop() only
     * while it is true.
     */
    private boolean isPlaying = false;


    /**
     * The listeners compare this with STATE_PLAYING to decide whether to start. release() and
     * stopPlayback() do nothing while it is IDLE.
     */
    private int mTargetState = STATE_IDLE;
    /**
     * -1 means unknown. openPlayer() resets it and getDuration() fills it from the player.
     */
    private int mDuration;

    private SurfaceHolder mSurfaceHolder = null;
    private MediaPlayer mMediaPlayer = null;

    private playerCallback myPlayerCallback = null;


    /**
     * Holds the player's video size after prepare or a size change, but surfaceChanged()
     * overwrites it with the surface size. openPlayer() passes it as the VLC window size when both
     * values are nonzero.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private AudioManager mAudioManager = null;

    private SurfaceTexture mSurfaceTexture;

    private Surface mSurface;

    /**
     * Volume applied to both channels when setVoice(true) unmutes.
     */
    private float currentVoice = 1.0f;

    /**
     * A seek asked for before the player reaches a playback state is parked here. onPrepared() and
     * surfaceChanged() replay it, and seekTo() clears it once the seek is issued.
     */
    private int mSeekWhenPrepared;  // recording the seek position while preparing
    /**
     * Passed back with the prepared, completion, seek, error and info callbacks so the owner can
     * tell views apart. It is set by setVideoPath().
     */
    private int viewId = 0;

    /**
     * startSeekTime and endSeekTime bracket a seek only for the log line in onSeekComplete().
     */
    private long startSeekTime;

    private long endSeekTime;

    /**
     * Stays empty unless setVideoPath() got an rtsp path containing a '$'. stopPlayback() uses a
     * nonempty value to stop that source.
     */
    public String rtspUrl = "";

    private Uri mUri;

    /**
     * Reads the size from the player rather than from the arguments. start() sets mTargetState to
     * PLAYING even when it cannot play yet, so a size report that arrives before prepare makes
     * onPrepared() start playback.
     */
    MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener()
    {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
        {

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            Log.d(TAG, "mVideoWidth: " + mVideoWidth + ", mVideoHeight " + mVideoHeight);
            if((mVideoWidth != 0) && (mVideoHeight != 0))
            {

                start();
            }

        }
    };


    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared(MediaPlayer mp)
        {

            // Marking PREPARED first makes isInPlaybackState() true, so the seekTo() and start()
            // below act on the player instead of being parked again.
            mCurrentState = STATE_PREPARED;
            Log.i(TAG, "******onPrepared*myPlayerCallback*****"+myPlayerCallback);
            if (myPlayerCallback != null)
            {

                myPlayerCallback.onPrepared(mMediaPlayer,viewId);
            }

            bringToFront();

            GLog.info("vlcPlayer:"+isShown());

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            int seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call
            if (seekToPosition != 0)
            {
                seekTo(seekToPosition);
            }
            // Both branches do the same thing: they start playback only if a caller already asked
            // to play, muting first when the shared voice flag is off.
            if ((mVideoWidth != 0) && (mVideoHeight != 0))
            {

                if (mTargetState == STATE_PLAYING)
                {

                    GLog.info("----1----isVoiceOpen:" + isVoiceOpen);
                    if (!isVoiceOpen)
                    {
                        mMediaPlayer.setVolume(0, 0);
                    }

                    start();
                }
            } else
            {
                if (mTargetState == STATE_PLAYING)
                {
                    GLog.info("----2----isVoiceOpen:" + isVoiceOpen);
                    if (!isVoiceOpen)
                    {
                        mMediaPlayer.setVolume(0, 0);
                    }

                    start();
                }
            }
            // Set whether or not playback was started here, so a later release(true) will try
            // stop().
            isPlaying = true;
        }
    };


    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {


            GLog.info("MediaPlayer onCompletion ..");

            // Ignores completion from a player that stopPlayback() has stopped, because that call
            // leaves both states IDLE.
            if (mMediaPlayer == null||(mCurrentState==STATE_IDLE&&mTargetState==STATE_IDLE))
            {

                return;
            }

            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;

            if (myPlayerCallback != null)
            {

                myPlayerCallback.onCompletion(mMediaPlayer,viewId);
            }

            // During an inter-cut the shared start time and media name are left unchanged;
            // otherwise both are cleared.
            if(!elementManager.isInterCut){

                timeToStart = 0;
                mediaName = "";
            }

            isPlaying = false;

        }
    };
    private ElementManager elementManager;

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener()
    {
        // Every player error goes to myPlayerCallback through errorCallback(), as do open failures;
        // the five-second watchdog in start(TaskXml) reports a local file that does not move.
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err)
        {
            // errorCallback() sends what=1 with impl_err as extra; framework_err is not passed on.
            errorCallback(impl_err);
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener()
    {

        public void onBufferingUpdate(MediaPlayer mp, int percent)
        {

            if (myPlayerCallback != null)
            {
                myPlayerCallback.onBufferingUpdate(mp, percent);
            }

        }
    };
    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener()
    {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra)
        {

            // Returns true only when a callback exists to take the info event.
            if (myPlayerCallback != null)
            {
                myPlayerCallback.onInfo(mp, what, extra,viewId);
                return true;
            }
            return false;
        }
    };

    /**
     * A null text is forwarded as a single space so the subtitle view is blanked rather than left
     * showing the last line.
     */
    private MediaPlayer.OnTimedTextListener mTimedTextListener = new MediaPlayer.OnTimedTextListener()
    {
        @Override
        public void onTimedText(MediaPlayer mp, TimedText text)
        {

            //字幕相关的回调函数
            if (null != text)
            {
                //更新字幕UI
                Log.i(TAG, "********mTimedTextListener********" + text.getText());
                if (myPlayerCallback != null)
                {
                    myPlayerCallback.onUpdateSubtitle(text.getText());
                }
            } else
            {
                Log.i(TAG, "********mTimedTextListener********" + "  null");
                if (myPlayerCallback != null)
                {
                    myPlayerCallback.onUpdateSubtitle(" ");
                }
            }
        }
    };

    /**
     * Handle of the five-second watchdog from start(TaskXml). stopPlayback() disposes it so it
     * cannot fire after stopping.
     */
    private  Disposable disposable;

    private MediaPlayer.OnSeekCompleteListener mMediaPlayerSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
    {


        @Override
        public void onSeekComplete(MediaPlayer mp)
        {



            endSeekTime = System.currentTimeMillis();
            Log.i(TAG, ">>>SeekComplete>>>>>>" + "seek time : " + (endSeekTime - startSeekTime) + " ms" + "   viewId:" + viewId);
            // A completed seek turns the voice back on only while the shared isVoiceOpen is true.
            // On SDK 16 this also calls start().
            if (isVoiceOpen)
            {
                setVoice(true);
            }

            if (myPlayerCallback != null)
            {
                myPlayerCallback.onSeekComplete(mp,viewId);
            }
        }
    };

    SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback()
    {
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {


            GLog.info("surfaceChanged:" + w + "==" + h);

            // Resizes the VLC output only when the surface size differs from the stored size, then
            // stores the new size, so a repeated identical change does not resize again.
            if (mMediaPlayer != null&&(mVideoWidth!=w||mVideoHeight!=h)) {
                GLog.info("set w h:" + w + "==" + h);
                mMediaPlayer.getVLCVout().setWindowSize(w, h);
            }
            mVideoWidth = w;
            mVideoHeight = h;

            // Playback restarts here only when a play request is pending. The parked seek is
            // replayed first so playback resumes at that position.
            boolean isValidState = (mTargetState == STATE_PLAYING);
            if (mMediaPlayer != null&&isValidState)
            {

                if (mSeekWhenPrepared != 0)
                {
                    seekTo(mSeekWhenPrepared);
                }

                start();
            }

        }

        public void surfaceCreated( SurfaceHolder holder)
        {

            GLog.info("surfaceCreated");
            // A new surface reopens the player, which builds a fresh player if a URI has been set.
            mSurfaceHolder = holder;
            openPlayer();
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {

            // Clearing the holder makes openPlayer() return early until a new surface is created.
            // The player itself is not released here.
            mSurfaceHolder = null;
            Log.i(TAG, "*************surfaceDestroyed************");

        }
    };

    private Context mContext;

    /**
     * Each constructor needs an ElementManager, whose isInterCut flag and videoMap drive the start
     * logic. The context is cast to HomeActivity elsewhere in this class, so it must be one.
     */
    public VlcPlayer(Context context, AttributeSet attrs, int defStyle, ElementManager elementManager) {
        super(context, attrs, defStyle);

        this.elementManager = elementManager;

        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initVideoView();
    }

    public VlcPlayer(Context context, ElementManager elementManager) {
        super(context);
        this.elementManager = elementManager;

        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initVideoView();
    }

    public VlcPlayer(Context context, AttributeSet attrs, ElementManager elementManager) {
        this(context, attrs, 0,elementManager);
        this.elementManager = elementManager;

        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        initVideoView();
    }

    /**
     * Registers mSHCallback so the surface lifecycle drives openPlayer(), and resets both sizes
     * and both states to their idle values.
     */
    private void initVideoView()
    {

        mVideoWidth = 0;
        mVideoHeight = 0;
        getHolder().addCallback(mSHCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    public void setVideoPath(String path,int viewId) {

        this.path =  path;
        if (path.startsWith("rtsp")&&path.split("\\$").length>1){
            rtspUrl = path.split("\\$")[0];
            // Each RTSP source is started once per activity and tracked in rtsps until
            // stopPlayback() removes it. Until the service is connected, the connection plays
            // every source in rtsps.
            if (!((HomeActivity)mContext).rtsps.contains(rtspUrl)) {
                ((HomeActivity)mContext).rtsps.add(rtspUrl);
                // Without a connected service the activity's playRTSP() is called; when the
                // service is connected, the URL goes to it directly.
                if (((HomeActivity)mContext).mRTSPVideoService == null) {
                    ((HomeActivity)mContext).playRTSP();
                } else {
                    try {
                        ((HomeActivity)mContext).mRTSPVideoService.playRTSP(rtspUrl);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.path = path.split("\\$")[1];
        }

        GLog.info("rtspUrl:"+rtspUrl+"==="+this.path);
        this.viewId = viewId;
        mUri = Uri.parse(this.path);
        // A new source drops any seek parked for the old one.
        mSeekWhenPrepared = 0;
        GLog.info("***********setVideoURI:" + mUri + "viewId:" + viewId);
        Log.i(TAG, "openPlayer for Nonstreamless mode.");
        // Opens at once if the surface already exists; otherwise surfaceCreated() opens the player
        // later.
        openPlayer();

        ((HomeActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                requestLayout();
                invalidate();
            }
        });
    }

    public void stopPlayback()
    {
        if(disposable!=null){
            disposable.dispose();
        }

        GLog.info("mMediaPlayer != null:" + (mMediaPlayer != null)+"=="+(mTargetState!=STATE_IDLE));
        // A target of IDLE means nothing was requested, so the player is left alone. Both states
        // are set to IDLE before stop(), so a completion callback raised during the stop is
        // ignored.
        if (mMediaPlayer != null&&mTargetState!=STATE_IDLE)
        {
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            GLog.info("stopPlayback start.");
            mMediaPlayer.stop();
            mMediaPlayer.release();
            GLog.info("stopPlayback stop.");

        }

        // The RTSP source is stopped and removed from rtsps only when the service is connected;
        // otherwise rtspUrl stays registered.
        if(rtspUrl!=null&&!"".equals(rtspUrl)){
            if (((HomeActivity)mContext).mRTSPVideoService!=null) {
                try {
                    ((HomeActivity)mContext).mRTSPVideoService.stopRTSP(rtspUrl);
                    ((HomeActivity)mContext).rtsps.remove(rtspUrl);

                    ((HomeActivity)mContext).killRTSP(rtspUrl);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    public void onDestroy()
    {
        GLog.info("onDestroy...");

    }


    /**
     * Builds a new player for mUri on the current surface. It releases the old player, replaces
     * the activity's shared LibVLC, wires the eight listeners and begins async prepare.
     */
    private void openPlayer()
    {

        GLog.info("mUri==null:" + (mUri == null) + "===" + (mSurfaceHolder == null));
        // Both a URI and a surface are required. Whichever of setVideoPath() and surfaceCreated()
        // supplies the missing one calls this method again.
        if (mUri == null || mSurfaceHolder == null)
        {
            return;
        }




        // release(false) drops the old player but keeps mTargetState, so a pending start carries
        // over to the new player's onPrepared().
        release(false);
        try
        {
            ((HomeActivity)mContext).mLibVLC.release();
            ((HomeActivity)mContext).mLibVLC = new LibVLC(mContext);

            Media m = new Media(((HomeActivity)mContext).mLibVLC, mUri);
            mMediaPlayer = new MediaPlayer(m);
            GLog.debug("新建Media");
            mDuration = -1;
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            mMediaPlayer.setOnTimedTextListener(mTimedTextListener);
            mMediaPlayer.setOnSeekCompleteListener(mMediaPlayerSeekCompleteListener);
            // Treats the URI string as a file path. If that file exists, it is passed to
            // InfoUtil.chmodFileDir() before playback.
            File vfile = new File(mUri+"");
            if(vfile.exists()){
                InfoUtil.chmodFileDir(vfile);
            }
            mediaName = mUri.getPath();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            Log.i(TAG, "setParameter KEY_PARAMETER_SET_PQ_LOCAL");
            GLog.info("mMediaPlayer.getMedia() == null:" + (mMediaPlayer.getMedia() == null));
            if (null != mMediaPlayer.getMedia()) {
                mMediaPlayer.getMedia().setHWDecoderEnabled(true, true);
            }
            mMediaPlayer.setAudioStreamType(0);
            mMediaPlayer.getVLCVout().setVideoView(this);
            // Uses the last known size, if any, as the VLC window size before the view is
            // attached.
            if(mVideoWidth!=0&&mVideoHeight!=0) {
                mMediaPlayer.getVLCVout().setWindowSize(mVideoWidth, mVideoHeight);
            }
            mMediaPlayer.getVLCVout().attachViews();
            mMediaPlayer.setScreenOnWhilePlaying(true);

            Log.i(TAG, "***********prepareAsync: " + mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            // PREPARING keeps isInPlaybackState() false, so until onPrepared() runs, start(),
            // pause() and seekTo() only record what was asked.
            mCurrentState = STATE_PREPARING;
        } catch (IllegalArgumentException ex)
        {
            // Each of these three exceptions goes through errorCallback() with type 0, which sets
            // both states to ERROR.
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            errorCallback(0);
        } catch (SecurityException ex)
        {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            errorCallback(0);
        } catch (IllegalStateException ex)
        {
            Log.w(TAG, "Unable to open content: " + mUri, ex);
            errorCallback(0);
        }
    }



    /**
     * Setting both states to ERROR keeps isInPlaybackState() false until openPlayer() sets
     * PREPARING again. The callback receives what=1 and the given type as extra.
     */
    private void errorCallback(int errorTye)
    {

        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        if (myPlayerCallback != null)
        {

            myPlayerCallback.onError(mMediaPlayer, 1, errorTye,viewId);
        }
    }


    /*
     * release the media player in any state
     */
    private void release(boolean cleartargetstate)
    {

        Log.i(TAG, "***********release:" + (mTargetState == STATE_IDLE));

        if (mTargetState == STATE_IDLE)
        {
            return;
        }

        mCurrentState = STATE_IDLE;
        // Only a full release also resets the target and stops a playing player first. An
        // IllegalStateException from stop() is logged and the release still goes ahead.
        if (cleartargetstate)
        {
            mTargetState = STATE_IDLE;
            if (mMediaPlayer != null && isPlaying)
            {
                try
                {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e)
                {
                    Log.i(TAG, "stop fail! please try again!");
                }
            }
            if (mMediaPlayer != null)
            {
                Log.i(TAG, "*****release start*****" + "  viewId:" + viewId);

                mMediaPlayer.release();
                Log.i(TAG, "*****release end*****" + "   viewId:" + viewId);
            }
            mMediaPlayer = null;
        } else
        {
            // A partial release keeps mTargetState, so openPlayer() can carry a pending start over
            // to the new player.
            if (mMediaPlayer != null)
            {
                Log.i(TAG, "***********release Player" + "  viewId:" + viewId);
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        }
        isPlaying = false;
    }

    /**
     * Start play back
     */
    public void start()
    {
        GLog.info("vlcPlayer start...");
        // Outside a playback state, or before both video dimensions are nonzero, nothing starts.
        // mTargetState still becomes PLAYING, so onPrepared(), the size listener or
        // surfaceChanged() can start playback later.
        if (isInPlaybackState())
        {
            if (mVideoWidth != 0 && mVideoHeight != 0)
            {

                // Outside inter-cut mode, a positive shared offset is applied once. For example,
                // an offset of 3000 at time T seeks to 3000 ms, records T+3000 and then resets the
                // offset to 0.
                if(!elementManager.isInterCut){
                    if(interCutMediaSeek>0){
                        mMediaPlayer.seekTo(interCutMediaSeek);
                        timeToStart = System.currentTimeMillis()+interCutMediaSeek;
                        interCutMediaSeek = 0;
                    }else{
                        timeToStart = System.currentTimeMillis();
                    }
                }


                GLog.info("-------5-----:" + isVoiceOpen);
                if (!isVoiceOpen)
                {
                    mMediaPlayer.setVolume(0, 0);
                }

                mMediaPlayer.start();
                bringToFront();
                mCurrentState = STATE_PLAYING;
            }
        }
        mTargetState = STATE_PLAYING;
    }

    /**
     * Start play back
     */
    public void start(final TaskXml task)
    {
        // Unlike start(), this does not wait for a nonzero video size.
        if (isInPlaybackState())
        {

            long start = System.currentTimeMillis();
            if(!elementManager.isInterCut){
                if(interCutMediaSeek>0){
                    mMediaPlayer.seekTo(interCutMediaSeek);
                    timeToStart = System.currentTimeMillis()+interCutMediaSeek;
                    interCutMediaSeek = 0;
                }else{
                    timeToStart = System.currentTimeMillis();
                }
            }

            // videoMap holds a time per playId, and the entry is removed so only the first start
            // for that id waits. A time recorded 400 ms ago gives a sleep of 1100 ms; one recorded
            // 2 s ago gives 0. The sleep blocks the calling thread.
            if (elementManager.videoMap.get(task.playId) != null) {
                try {
                    // wait until 1.5 s have passed since the recorded time
                    Thread.sleep(Math.max(0L, 1500-(start-elementManager.videoMap.get(task.playId))));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                elementManager.videoMap.remove(task.playId);
            }

            GLog.info("-------6-----:" + isVoiceOpen);
            if (!isVoiceOpen)
            {
                mMediaPlayer.setVolume(0, 0);
            }

            mMediaPlayer.start();

            bringToFront();
            mCurrentState = STATE_PLAYING;

            // Watchdog for the instance captured now. If after 5 s the position is still 0 and the
            // URI does not start with "http" (a live stream), it reports error 999/999 with this
            // view's id.
            disposable = Flowable.just(mMediaPlayer).delay(5, TimeUnit.SECONDS).filter(new Predicate<MediaPlayer>() {
                @Override
                public boolean test(MediaPlayer mediaPlayer) throws Exception {
                    // delay() runs this check and the error callback on RxJava's computation
                    // scheduler, so onError(999, 999) arrives on that thread rather than the
                    // caller's. The player checked is the one captured when start was called.
                    return mediaPlayer!=null&&mediaPlayer.getCurrentPosition()==0&&!mUri.toString().startsWith("http");
                }
            }).subscribe(new Consumer<MediaPlayer>() {
                @Override
                public void accept(MediaPlayer mediaPlayer) throws Exception {
                    GLog.info("mediaPlay error 5seconds 0 play.");
                    mCurrentState = STATE_ERROR;
                    mTargetState = STATE_ERROR;
                    if (myPlayerCallback != null)
                    {
                        myPlayerCallback.onError(mediaPlayer, 999, 999,viewId);
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    throwable.printStackTrace();
                }
            });
        }
        // As in start(), the target becomes PLAYING even when playback could not begin yet.
        mTargetState = STATE_PLAYING;
    }

    public void pause()
    {
        GLog.info("VideoPlayerView pause.");
        // Pauses only a player that reports it is playing. The target becomes PAUSED either way,
        // so a later onPrepared() will not start playback on its own.
        if (isInPlaybackState())
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Returns the cached positive duration, or asks the player when none is cached. Outside a
     * playback state it returns -1. A nonpositive answer from the player is requested again on the
     * next call.
     */
    public int getDuration()
    {

        if (isInPlaybackState())
        {
            if (mDuration > 0)
            {
                return mDuration;
            }
            mDuration = mMediaPlayer.getDuration();

            return mDuration;
        }
        mDuration = -1;
        return mDuration;
    }

    /**
     * In a playback state this seeks at once and records the start time for the seek log.
     * Otherwise msec is parked for onPrepared() or surfaceChanged().
     */
    private void seekTo(int msec)
    {

        if (isInPlaybackState())
        {
            startSeekTime = System.currentTimeMillis();
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else
        {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying()
    {

        if(mMediaPlayer==null){
            return false;
        }
        boolean res = false;
        // Any exception from the player is caught, and the result then stays false.
        try
        {
            res = isInPlaybackState() && mMediaPlayer.isPlaying();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    private boolean isInPlaybackState()
    {

        // PAUSED and PLAYBACK_COMPLETED count as playable, so start() after completion calls
        // start() on the same player.
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    public void setVoice(boolean isOpen)
    {

        if (isOpen)
        {
            if (null != mMediaPlayer)
            {
                // On API level 16, unmuting starts the player and muting pauses it instead of
                // changing volume. Elsewhere the volume goes to currentVoice or to 0. The shared
                // flag is updated even when there is no player.
                if (Build.VERSION.SDK_INT == 16)
                {
                    mMediaPlayer.start();
                } else
                {
                    mMediaPlayer.setVolume(currentVoice, currentVoice);
                }
            }
            isVoiceOpen = true;
        } else
        {
            if (null != mMediaPlayer)
            {
                if (Build.VERSION.SDK_INT == 16)
                {
                    mMediaPlayer.pause();
                } else
                {
                    mMediaPlayer.setVolume(0, 0);
                }
            }
            isVoiceOpen = false;
        }
    }

    public void pauseVolume()
    {

        Log.i("info", "pauseVolume");
        setVoice(false);
    }

    public void resumeVolume()
    {

        Log.i("info", "resumeVolume");
        setVoice(true);
    }

    public void setPlayerCallbackListener(playerCallback myPlayerCallback)
    {

        // Only one listener is kept; a new one replaces the old, and null stops all callbacks.
        this.myPlayerCallback = myPlayerCallback;
    }

    public interface playerCallback
    {
        public void onPrepared(MediaPlayer mp,int viewId);


        public void onCompletion(MediaPlayer mp,int viewId);


        public void onSeekComplete(MediaPlayer mp,int viewId);


        /**
         * what is 1 for player errors and open failures (open failures pass extra 0), and 999 with
         * extra 999 from the five-second watchdog.
         */
        public boolean onError(MediaPlayer mp, int what, int extra,int viewId);

        void onBufferingUpdate(MediaPlayer mp, int percent);

        public boolean onInfo(MediaPlayer mp, int what, int extra,int viewId);

        void onCloseMusic();

        public void onUpdateSubtitle(String text);
    }

}
