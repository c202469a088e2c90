/*
 * Hosts a MediaPlayer on this view's surface and keeps a current and a target playback state, so a
 * request made before the player is ready is carried out later. setVideoPath stores the URI and
 * calls openPlayer, which builds the player only once surfaceCreated has supplied a holder. The
 * prepared listener then applies any pending seek and starts if the target is PLAYING. Each
 * listener forwards its event to the registered playerCallback, mostly with viewId. start arms
 * RxJava watchdogs that treat a position that does not advance as an error, and release,
 * stopPlayback and surfaceDestroyed tear the player down. The mute flag, start time, media name
 * and inter-cut offset are static and shared by every instance.
 */
package shine.shineplayer.view.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.play.ElementManager;
import shine.shineplayer.xml.TaskXml;

@SuppressLint("NewApi")
public class VideoPlayerView extends SurfaceView implements SurfaceHolder.Callback{
	private String TAG = "VideoPlayView";
	private Context mContext;
	/**
	 * Shared by all views: when false, onPrepared and start zero the player volume before
	 * starting, and setVoice writes it.
	 */
	public static boolean isVoiceOpen = true;
	private Uri mUri;
	/**
	 * Written in openPlayer from the URI path and reset with timeToStart when playback completes
	 * outside an inter-cut.
	 */
	private static String mediaName = "";
	/**
	 * Wall-clock milliseconds at which playback counts as started, moved forward by any inter-cut
	 * offset; a start at time T with interCutMediaSeek 3000 stores T+3000.
	 */
	private static long timeToStart = 0L;

	/**
	 * Cached duration in milliseconds; -1 means not read yet, and getDuration refills it only
	 * while in a playback state.
	 */
	private int mDuration;
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Per instance, like mTargetState, so each VideoPlayerView keeps its own current state.
	 */
	private int mCurrentState = STATE_IDLE;
	/**
	 * The state callers asked for; a start() requested before preparation is honoured later by
	 * onPrepared or surfaceChanged.
	 */
	private int mTargetState = STATE_IDLE;

	/**
	 * Set in onPrepared and cleared on completion or release; release(true) calls stop() only
	 * while it is set.
	 */
	private boolean isPlaying = false;

	private SurfaceHolder mSurfaceHolder = null;
	private MediaPlayer mMediaPlayer = null;
	private int mVideoWidth;
	private int mVideoHeight;
	private int mSurfaceWidth;
	private int mSurfaceHeight;


	private ElementManager elementManager;
	public String path;
	private playerCallback myPlayerCallback = null;

	private AudioManager mAudioManager = null;

	/**
	 * Volume restored on both channels when sound is turned back on.
	 */
	private float engineVolume=1.0f;
	/**
	 * Position in milliseconds to seek to once preparation ends; 0 means no seek is pending.
	 */
	private int mSeekWhenPrepared;

	/**
	 * Set in seekTo so onSeekComplete can log how long the seek took.
	 */
	private long startSeekTime;
	private long endSeekTime;
	/**
	 * Passed back in most callbacks; in openPlayer the value 1 selects the music stream and any
	 * other value the voice-call stream.
	 */
	private int viewId = 0;
	/**
	 * Static offset in milliseconds used by the next start() outside an inter-cut, then reset to
	 * 0.
	 */
	public static int interCutMediaSeek = 0;
	MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			Log.d(TAG, "mVideoWidth: " + mVideoWidth
					+ ", mVideoHeight "+mVideoHeight);
			// A report with both dimensions known starts playback; a 0x0 report is ignored.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				start();
			}
		}
	};

	MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mCurrentState = STATE_PREPARED;
			Log.i(TAG, "******onPrepared*myPlayerCallback*****"+myPlayerCallback);
			if (myPlayerCallback!=null) {
				// The callback learns of preparation before any pending seek or start runs.
				myPlayerCallback.onPrepared(mMediaPlayer, viewId);
			}
			bringToFront();
			GLog.info("videoPlayerView:"+isShown());

			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			
			int seekToPosition = mSeekWhenPrepared;  // mSeekWhenPrepared may be changed after seekTo() call 

			// The state is already PREPARED here, so seekTo issues the queued seek directly and
			// clears mSeekWhenPrepared.
			if (seekToPosition != 0) {
				seekTo(seekToPosition);
			}
			 
			// Whether or not the size is known yet, playback starts only when the target is
			// PLAYING, muting first if sound is off.
			if (mVideoWidth != 0 && mVideoHeight != 0) {
				if (mTargetState == STATE_PLAYING) {
					GLog.info("----1----isVoiceOpen:"+isVoiceOpen);
					if (!isVoiceOpen) {
						mMediaPlayer.setVolume(0f,0f);
					}
					start();
				}
			} else {
				
				// We don't know the video size yet, but should start anyway.
				// The video size might be reported to us later.
				if (mTargetState == STATE_PLAYING) {
					GLog.info("----2----isVoiceOpen:"+isVoiceOpen);
					if (!isVoiceOpen) {
						mMediaPlayer.setVolume(0f,0f);
					}
					start();
				}
			}
			// Set even when the target was not PLAYING, so a later release(true) still tries
			// stop().
			isPlaying = true;
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener =
			new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			GLog.info("MediaPlayer onCompletion ..");
			// An event arriving after release has no player to report.
			if(mMediaPlayer==null){
				return;
			}
			// Both states idle means the view was already stopped, so the completion is dropped.
			if (mCurrentState==STATE_IDLE&&mTargetState==STATE_IDLE) {
				return;
			}
			mCurrentState = STATE_PLAYBACK_COMPLETED;
			mTargetState = STATE_PLAYBACK_COMPLETED;
			if (myPlayerCallback!=null) {
				myPlayerCallback.onCompletion(mMediaPlayer, viewId);
			}
			// During an inter-cut the start time and media name are kept.
			if(!elementManager.isInterCut) {
				timeToStart =0L;// 恢复
				mediaName = "";
			}
			isPlaying = false;
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener =
			new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
			Log.e(TAG, "Error: " + framework_err + "," + impl_err);
			mCurrentState = STATE_ERROR;
			mTargetState = STATE_ERROR;
			// A callback returning true handles the error itself; otherwise the player is released
			// and the target cleared. Returning true in both cases tells MediaPlayer the error was
			// handled, so OnCompletion is not called afterwards.
			if (myPlayerCallback!=null
					&& myPlayerCallback.onError(mMediaPlayer, framework_err, impl_err, viewId)) {
				return true;
			}
			release(true);
			return true;
		}
	};
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
			new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (myPlayerCallback!=null) {
				myPlayerCallback.onBufferingUpdate(mp, percent);
			}
		}
	};

	private MediaPlayer.OnInfoListener mInfoListener=
			new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (myPlayerCallback!=null) {
				myPlayerCallback.onInfo(mp, what, extra, viewId);
				// Reports the info as handled only when a callback exists.
				return true;
			}
			return false;
		}
	};

	private MediaPlayer.OnTimedTextListener mTimedTextListener =
			new MediaPlayer.OnTimedTextListener() {

		@Override
		public void onTimedText(MediaPlayer mp, TimedText text) {
			// A null TimedText clears the subtitle by sending a single space.
			if (text!=null) {
				Log.i(TAG, "********mTimedTextListener********"+text.getText());
				if (myPlayerCallback!=null) {
					myPlayerCallback.onUpdateSubtitle(text.getText());
				}
			}else {
				Log.i(TAG, "********mTimedTextListener********  null");
				if (myPlayerCallback!=null) {
					myPlayerCallback.onUpdateSubtitle(" ");
				}
			}
			
		}
	};

	private MediaPlayer.OnSeekCompleteListener mMediaPlayerSeekCompleteListener =
			new MediaPlayer.OnSeekCompleteListener() {

		@Override
		public void onSeekComplete(MediaPlayer mp) {
			// The elapsed time is measured from startSeekTime, which is set in seekTo.
			endSeekTime = System.currentTimeMillis();
			long seektime = endSeekTime-startSeekTime;
			Log.i(TAG, ">>>SeekComplete>>>>>>seek time : " + seektime + " ms" + "   viewId:" + viewId);
			// A finished seek turns sound back on only while isVoiceOpen is true.
			if (isVoiceOpen) {
				setVoice(true);
			}
			if (myPlayerCallback!=null) {
				myPlayerCallback.onSeekComplete(mp, viewId);
			}
			
		}
	};

	/**
	 * Each constructor stores the element manager, fetches the AudioManager and registers this
	 * view as its own surface callback through initVideoView.
	 */
	public VideoPlayerView(Context context, AttributeSet attrs, int defStyle, ElementManager elementManager) {
		super(context, attrs, defStyle);
		this.elementManager = elementManager;
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		initVideoView();
	}

	public VideoPlayerView(Context context, ElementManager elementManager){
		super(context);
		this.elementManager = elementManager;
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		initVideoView();
	}

	public VideoPlayerView(Context context, AttributeSet attrs, ElementManager elementManager) {
		this(context, attrs, 0, elementManager);
		this.elementManager = elementManager;
		mContext = context;
		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		initVideoView();
	}

	private void initVideoView() {
		mVideoWidth = 0;
		mVideoHeight = 0;
		// This registration makes surfaceCreated call openPlayer; without it no player is ever
		// built.
		getHolder().addCallback(this);
		// SURFACE_TYPE_PUSH_BUFFERS is ignored on newer Android versions but needed for video
		// playback on older ones.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
	}

	public void setVideoPath(String path,int viewId) {
		this.path = path;
		this.viewId=viewId;
		mUri = Uri.parse(path);
		// A new path drops any seek still pending from the previous item.
		mSeekWhenPrepared = 0;
		Log.i(TAG, "***********setVideoURI:"+mUri+"viewId:"+viewId);
		// A player that is playing is stopped here; openPlayer also releases any player that
		// remains.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			stopPlayback();
		}
		Log.i(TAG, "openPlayer for Nonstreamless mode.");
		// If the surface does not exist yet openPlayer returns at once and surfaceCreated opens
		// the player later.
		openPlayer();
		requestLayout();
		invalidate();
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			// An idle target means playback was already stopped, so the method returns and leaves
			// mMediaPlayer untouched.
			if (mTargetState==STATE_IDLE) {
				return;
			}
			mCurrentState = STATE_IDLE;
			mTargetState = STATE_IDLE;
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			// Both watchdogs are disposed so they cannot report an error for the stopped player.
			if(disposable!=null) {
				disposable.dispose();
			}
			if (rtspDisposable!=null) {
				rtspDisposable.dispose();
			}
		}
	}

	public void onDestroy() {
		release(true);
	}


	private void openPlayer() {
		// Both a URI and a surface are needed, so whichever of setVideoPath and surfaceCreated
		// arrives last actually opens the player.
		if (mUri == null || mSurfaceHolder == null) {
			return;
		}
		// Broadcasts a pause command to a music service, then lets the callback close its own
		// music.
		mContext.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra(
				"command", "pause"));
		if (myPlayerCallback!=null) {
			myPlayerCallback.onCloseMusic();
		}

		// Drops any earlier player but keeps mTargetState, so a start requested before the surface
		// existed still happens after onPrepared. Does nothing while the target state is idle and
		// no player exists.
		release(false);

		if (mMediaPlayer != null && (mMediaPlayer.isPlaying() || mMediaPlayer.isLooping())) {
			mMediaPlayer.release();
		}

		// Any setup failure below is reported through errorCallback with extra 0 and leaves both
		// states at ERROR; the player object is not released in these handlers.
		try {
			mMediaPlayer = new MediaPlayer();
			GLog.debug("新建Media");
			// Reset so getDuration reads the new media's length.
			mDuration = -1;

			mMediaPlayer.setOnPreparedListener(mPreparedListener);
			mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
			mMediaPlayer.setOnCompletionListener(mCompletionListener);
			mMediaPlayer.setOnErrorListener(mErrorListener);
			mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
			mMediaPlayer.setOnInfoListener(mInfoListener);
			mMediaPlayer.setOnTimedTextListener(mTimedTextListener);
			mMediaPlayer.setOnSeekCompleteListener(mMediaPlayerSeekCompleteListener);

			// Treats the URI text as a file path; when such a file exists it is passed to
			// InfoUtil.chmodFileDir before the player opens it.
			File f = new File(""+mUri);
			if(f.exists()){
				InfoUtil.chmodFileDir(f);
			}
			mediaName = mUri.getPath();
			mMediaPlayer.setDataSource(getContext(), mUri);
			Log.i(TAG, "setParameter KEY_PARAMETER_SET_PQ_LOCAL");
			GLog.info("mSurfaceHolder == null:"+(mSurfaceHolder==null));
			mMediaPlayer.setDisplay(mSurfaceHolder);
			// viewId 1 plays on STREAM_MUSIC; every other view uses STREAM_VOICE_CALL and sets the
			// DualAudioOn audio parameter.
			if(viewId == 1){
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}else {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				if(mAudioManager !=null){
					Log.i(TAG, "*********DualAudioOn******openPlayer***");
					mAudioManager.setParameters("DualAudioOn");
				}
			}

			mMediaPlayer.setScreenOnWhilePlaying(true);
			Log.i(TAG, "***********prepareAsync: "+mSurfaceHolder);
			// prepareAsync returns at once and onPrepared or onError follows; until then the state
			// is PREPARING, so isInPlaybackState is false and start and seekTo only record their
			// requests.
			mMediaPlayer.prepareAsync();

			mCurrentState = STATE_PREPARING;
		} catch (IOException ex) {
			Log.w(TAG, "Unable to open content: " + mUri, ex);
			errorCallback(0);
		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "Unable to open content: " + mUri, ex);
			errorCallback(0);
		} catch (SecurityException ex) {
			Log.w(TAG, "Unable to open content: " + mUri, ex);
			errorCallback(0);
		} catch (IllegalStateException ex) {
			Log.w(TAG, "Unable to open content: " + mUri, ex);
			errorCallback(0);
		}
	}

	/**
	 * Reports what=1 with the given extra; the callback's return value is ignored here.
	 */
	private void errorCallback(int result) {
		mCurrentState = STATE_ERROR;
		mTargetState  = STATE_ERROR;
		if (myPlayerCallback!=null) {

			myPlayerCallback.onError(mMediaPlayer, 1, result, viewId);
		}
	}

	/**
	 * Returns at once while the target is idle and no player exists. With cleartargetstate the
	 * player is stopped first,
	 * and a stop failure is only logged before release.
	 */
	private void release(boolean cleartargetstate) {
		Log.i(TAG, "***********release:"+(mTargetState == STATE_IDLE));
		if (mTargetState == STATE_IDLE && mMediaPlayer == null) {
			return;
		}
		mCurrentState = STATE_IDLE;
		if (cleartargetstate) {
			mTargetState  = STATE_IDLE;
			if (mMediaPlayer != null && isPlaying) {
				try {
					mMediaPlayer.stop();
				} catch (IllegalStateException e) {
					Log.i(TAG, "stop fail! please try again!");
				}
			}
			if (mMediaPlayer!=null) {
				Log.i(TAG, "*****release start*****  viewId:"+viewId);
				mMediaPlayer.release();
				Log.i(TAG, "*****release end*****   viewId:"+viewId);
			}
			mMediaPlayer = null;
		} else {
			if (mMediaPlayer!=null) {
				Log.i(TAG, "***********release Player  viewId:"+viewId);
				mMediaPlayer.release();
			}
			mMediaPlayer = null;
		}
		isPlaying = false;
	}

	/**
	 * Starts only from PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED; otherwise it only records
	 * PLAYING as the target, which onPrepared or surfaceChanged act on later.
	 */
	public void start() {
		if (isInPlaybackState()) {
			// Outside an inter-cut a pending inter-cut offset is seeked to before starting and
			// used only once.
			if(!elementManager.isInterCut){
				if(interCutMediaSeek>0){
					mMediaPlayer.seekTo(interCutMediaSeek);
					timeToStart = System.currentTimeMillis()+interCutMediaSeek;
					interCutMediaSeek = 0;
				}else{
					timeToStart = System.currentTimeMillis();
				}
			}
			GLog.info("-------5-----:"+isVoiceOpen);
			if (!isVoiceOpen) {
				mMediaPlayer.setVolume(0f,0f);
			}
			if(mMediaPlayer!=null){
				mMediaPlayer.start();
			}

			bringToFront();
			mCurrentState = STATE_PLAYING;

			// 5秒后播放位置仍为0则按出错处理
			boolean isDebug = "no_system".contains("debug");
			// isDebug is false for this literal, so the watchdogs below are armed on every start.
			if (!isDebug) {
				if(disposable!=null) {
					disposable.dispose();
				}
				VideoPlayerView that = this;
				// Five seconds after start, a position still at 0 for a source not starting with
				// http or rtsp counts as failure; the handler is posted to the UI thread, reports
				// 999/999 with view id 1 and releases. Disposing the previous subscription first
				// keeps one watchdog per view.
				disposable = Flowable.just(mMediaPlayer)
						.delay(5, TimeUnit.SECONDS)
						.filter(media -> media != null && media.getCurrentPosition() == 0 && !that.mUri.toString().startsWith("http") && !that.mUri.toString().startsWith("rtsp"))
						.subscribe(media -> that.post(() -> {
							GLog.info("mediaPlay error 5seconds 0 play.");
							mCurrentState = STATE_ERROR;
							that.mTargetState = STATE_ERROR;
							if (that.myPlayerCallback!=null) {
								that.myPlayerCallback.onError(media, 999, 999, 1);
							}
							that.release(true);
						}),Throwable::printStackTrace);

				// For rtsp the position is sampled first after 60 seconds and then every 20; a
				// sample equal to the previous one means a stall. Example: 55000 at 60 s differs
				// from 0 and is stored; 55000 again at 80 s fires the error.
				if (mUri.toString().startsWith("rtsp")) {
					nowPosition = 0;
					if (rtspDisposable!=null) {
						rtspDisposable.dispose();
					}
					rtspDisposable = Flowable.interval(60,20,TimeUnit.SECONDS)
							.filter(v-> {
								GLog.info("nowPosition:"+that.nowPosition+"==="+that.mMediaPlayer.getCurrentPosition());
								int currentPosition = that.mMediaPlayer.getCurrentPosition();
								if (currentPosition==that.nowPosition) {
									return true;
								}else {
									that.nowPosition = currentPosition;
									return false;
								}
							})
							.subscribe(v-> {
								GLog.info("rtsp直播流不播放...:"+that.nowPosition);
								mCurrentState = STATE_ERROR;
								that.mTargetState = STATE_ERROR;
								if (that.myPlayerCallback!=null) {
									that.myPlayerCallback.onError(that.mMediaPlayer, 999, 999, 1);
								}
								that.release(true);
							},Throwable::printStackTrace);
				}
			}
		}
		// Set even when nothing started, so a later onPrepared or surfaceChanged starts playback.
		mTargetState = STATE_PLAYING;
	}


	/**
	 * Works like start() but may block the calling thread before starting, as the wait below
	 * shows.
	 */
	public void start(TaskXml t) {
		if (isInPlaybackState()) {
			long x = System.currentTimeMillis();
			if(!elementManager.isInterCut){
				if(interCutMediaSeek>0){
					mMediaPlayer.seekTo(interCutMediaSeek);
					timeToStart = System.currentTimeMillis()+interCutMediaSeek;
					interCutMediaSeek = 0;
				}else{
					timeToStart = System.currentTimeMillis();
				}
			}

			//距记录时间不足1.5秒时等待补足
			Long time = elementManager.videoMap.get(t.playId);
			// x is read before any seek. Example: stored time 1000 and x 1800 give x1 = 700, so
			// the thread sleeps 700 ms; the entry is then removed, so another start for the same
			// playId does not wait.
			if(time!=null){
				long x1=0;
			try {
				x1 = 1500 - (x-time);
				if (x1 > 0) {
					Thread.sleep(x1);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				elementManager.videoMap.remove(t.playId);
			}

			GLog.info("-------6-----:"+isVoiceOpen);
			if (!isVoiceOpen) {
				mMediaPlayer.setVolume(0f,0f);
			}
			mMediaPlayer.start();
			bringToFront();
			mCurrentState = STATE_PLAYING;

			VideoPlayerView that = this;
			if(disposable!=null) {
				disposable.dispose();
			}
			disposable = Flowable.just(mMediaPlayer)
					.delay(5, TimeUnit.SECONDS)
					.filter(new Predicate<MediaPlayer>() {
						@Override
						public boolean test(MediaPlayer mediaPlayer) throws Exception {
							return mediaPlayer != null && mediaPlayer.getCurrentPosition() == 0 && !that.mUri.toString().startsWith("http") && !that.mUri.toString().startsWith("rtsp");
						}
					})
					.subscribe((MediaPlayer mp)-> that.post(() -> {
						GLog.info("mediaPlay error 5seconds 0 play.");
						mCurrentState = STATE_ERROR;
						that.mTargetState = STATE_ERROR;
						if (that.myPlayerCallback!=null) {
							that.myPlayerCallback.onError(mp, 999, 999, 1);
						}
						that.release(true);
					}),Throwable::printStackTrace);
			if (mUri.toString().startsWith("rtsp")) {
				nowPosition = 0;
				if (rtspDisposable!=null) {
					rtspDisposable.dispose();
				}
				rtspDisposable = Flowable.interval(60,20,TimeUnit.SECONDS)
						.filter(v-> {
							GLog.info("nowPosition:"+that.nowPosition+"==="+that.mMediaPlayer.getCurrentPosition());
							int currentPosition = that.mMediaPlayer.getCurrentPosition();
							if (currentPosition==that.nowPosition) {
								return true;
							}else {
								that.nowPosition = currentPosition;
								return false;
							}
						})
						.subscribe(v-> {
							GLog.info("rtsp直播流不播放...:"+that.nowPosition);
							mCurrentState = STATE_ERROR;
							that.mTargetState = STATE_ERROR;
							if (that.myPlayerCallback!=null) {
								that.myPlayerCallback.onError(that.mMediaPlayer, 999, 999, 1);
							}
							that.release(true);
						},Throwable::printStackTrace);
			}
		}
		mTargetState = STATE_PLAYING;
	}

	public void pause() {
		GLog.info("VideoPlayerView pause.");
		if (isInPlaybackState()) {
			// Only a player that is actually playing is paused and has its watchdogs disposed; the
			// target becomes PAUSED either way, so a pending onPrepared will not start it.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mCurrentState = STATE_PAUSED;
				if (disposable!=null) {
					disposable.dispose();
				}
				if (rtspDisposable!=null) {
					rtspDisposable.dispose();
				}
			}
		}
		mTargetState = STATE_PAUSED;
	}

	/**
	 * Outside a playback state it returns -1 and clears the cache, so the length is read again
	 * after the next preparation.
	 */
	public int getDuration() {
		if (isInPlaybackState()) {
			if (mDuration > 0) {
				return mDuration;
			}
			mDuration = mMediaPlayer.getDuration();
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}


	/**
	 * Before preparation the position is queued in mSeekWhenPrepared and applied from onPrepared
	 * or surfaceChanged.
	 */
	private void seekTo(int msec) {
		if (isInPlaybackState()) {
			startSeekTime = System.currentTimeMillis();
			mMediaPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	/**
	 * Exceptions from MediaPlayer.isPlaying, such as IllegalStateException on a released player,
	 * are printed and reported as not playing.
	 */
	public boolean isPlaying() {
		if (mMediaPlayer==null) {
			return false;
		}
		try {
			return isInPlaybackState() && mMediaPlayer.isPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED while a player exists.
	 */
	private boolean isInPlaybackState() {
		return (mMediaPlayer != null &&
				mCurrentState != STATE_ERROR &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING);
	}

	/**
	 * Receives player events; the boolean returned by onError decides whether this view releases
	 * the player in its error listener.
	 */
	public interface playerCallback {
		public void onPrepared(MediaPlayer mp, int viewId);
		public void onBufferingUpdate(MediaPlayer mp, int percent);
		public boolean onInfo(MediaPlayer mp, int what, int extra, int viewId);
		public boolean onError(MediaPlayer mp, int what, int extra, int viewId);
		public void onCompletion(MediaPlayer mp, int viewId);
		public void onUpdateSubtitle(String text);
		public void onSeekComplete(MediaPlayer mp, int viewId);
		public void onCloseMusic();
	}

	public void setVoice(boolean isOpen) {
		if (isOpen) {
			if (mMediaPlayer!=null) {
				// On API 16 muting pauses and unmuting starts the player instead of changing
				// volume, so unmuting there also resumes a paused player.
				if (Build.VERSION.SDK_INT == 16) {
					mMediaPlayer.start();
				}else {
					mMediaPlayer.setVolume(engineVolume, engineVolume);
				}
			}
			// The static flag changes for every view, even when this one has no player.
			isVoiceOpen = true;
		}else {
			if (mMediaPlayer!=null) {
				if (Build.VERSION.SDK_INT == 16) {
					mMediaPlayer.pause();
				}else {
					mMediaPlayer.setVolume(0f, 0f);
				}
			}
			isVoiceOpen = false;
		}
	}


	/**
	 * 设置静音
	 */
	public void pauseVolume() {
		Log.i("info", "pauseVolume");
		setVoice(false);
	}

	/**
	 * 去掉静音
	 */
	public void resumeVolume() {
		Log.i("info", "resumeVolume");
		setVoice(true);
	}

	/**
	 * Watchdog for a position stuck at 0 five seconds after start.
	 */
	private Disposable disposable;
	/**
	 * Repeating stall check used only for rtsp sources.
	 */
	private Disposable rtspDisposable;
	/**
	 * Last sampled rtsp position in milliseconds, reset to 0 on each start.
	 */
	private int nowPosition = 0;
	/**
	 * 设置播放器消息监听器
	 */
	public void setPlayerCallbackListener(playerCallback pcb) {
		myPlayerCallback = pcb;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The holder is stored before openPlayer so the surface check there passes.
		mSurfaceHolder = holder;
		openPlayer();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mSurfaceWidth = w;
		mSurfaceHeight = h;
		// Starts only when playback was requested and the surface size equals the video size; a
		// pending seek is applied first.
		boolean isValidState =  (mTargetState == STATE_PLAYING);
		boolean hasValidSize = (mVideoWidth == w && mVideoHeight == h);
		if (mMediaPlayer != null && isValidState && hasValidSize) {
			if (mSeekWhenPrepared != 0) {
				seekTo(mSeekWhenPrepared);
			}
			start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the holder stops openPlayer from using a dead surface; the display is detached
		// before release(true) ends the player and clears the target.
		mSurfaceHolder = null;
		Log.i(TAG, "*************surfaceDestroyed************");

		if (mMediaPlayer!=null) {
			mMediaPlayer.setDisplay(null);
		}
		release(true);
	}
}
