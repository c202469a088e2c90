/*
 * Speaks text messages through a local speech synthesizer, repeating each one a set number of
 * times. New messages wait in speakInfosNow and are spoken first. After its first play, a message
 * with repeats left moves to speakInfos, which is cycled round-robin through nextContext. The
 * completion listener drives the loop: it restores the music volume and, 300 ms later, starts the
 * next message or, when none are left, asks the app to resume its own sound.
 */
package shine.shineplayer.view.mi;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SynthesizerListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.ShineApp;
import shine.shineplayer.log.GLog;

public class MiTts {

	public static MiTts miTts;

	private SpeechSynthesizer mTts;
	private Context context;
	private Vector<SpeakInfo> speakInfos = new Vector<SpeakInfo>();
	private Vector<SpeakInfo> speakInfosNow = new Vector<SpeakInfo>();
	private boolean isReady = false;
	private boolean isSpeaking = false;
	private String nextContext = null;
	/**
	 * voice holds the music volume saved when speech begins so that onCompleted can restore it.
	 * callVoice is the volume used while speaking.
	 */
	private int voice = 20;
	public int callVoice = 50;

	private Handler handler;
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(ISpeechModule arg0, int arg1) {
			// A status of 0 means success, and any message added before init finished is started
			// here.
			if (arg1 == 0) {
				Log.i("info", "初始化成功");
				isReady = true;
				if (speakInfosNow.size() > 0) {
					startPlayNow(speakInfosNow.get(0));
				}
			}
		}
	};

	private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {

		@Override
		public void onSpeakBegin() throws RemoteException {
			isSpeaking = true;
			handler.sendEmptyMessage(HomeActivity.MSG_PAUSE_SOUND);
			AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			voice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 当前手机媒体的音量
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, callVoice, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

		}

		@Override
		public void onSpeakPaused() throws RemoteException {
		}

		@Override
		public void onSpeakResumed() throws RemoteException {}

		@Override
		public void onBufferProgress(int percent) throws RemoteException {
		}

		@Override
		public void onSpeakProgress(int percent) throws RemoteException {
		}

		@Override
		public void onCompleted(int code) throws RemoteException {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, voice, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE); // 通话结束，将手机媒体的音量恢复为通话前的音量
			// New messages take priority over repeats. When nextContext is null, the head of
			// speakInfos is used instead.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					if (speakInfosNow.size() != 0) {
						startPlayNow(speakInfosNow.get(0));
					} else {
						if (speakInfos.size() > 0) {

							if (nextContext == null) {
								startPlay(speakInfos.get(0).content);
							} else {
								startPlay(nextContext);
							}
						} else {
							handler.sendEmptyMessage(HomeActivity.MSG_RESUME_SOUND);
							isSpeaking=false;
						}
					}
				}
			}, 300);

		}

	};

	public MiTts(Context context) {
		this.context = context;
		mTts = new SpeechSynthesizer(context, mTtsInitListener);
		mTts.setParameter("engine_type", "local");
		mTts.setParameter("voice_name", "xiaoyan");
		mTts.setParameter("speed", "25");
		mTts.setParameter("pitch", "55");
		// 3 is the value of AudioManager.STREAM_MUSIC, the stream whose volume the listener
		// adjusts.
		mTts.setParameter("stream_type", "3");
		mTts.setParameter("volume", "100");
		// The context must be the ShineApp instance, since it supplies the handler and the thread
		// pool.
		handler = ((ShineApp) context).getHandler();
		readVolume();

	}

	public static MiTts getInstance(Context context) {
		if (miTts == null) {
			miTts = new MiTts(context);
		}
		return miTts;
	}

	/**
	 * While the engine is busy or not ready, the message waits for onInit or the next onCompleted
	 * to start it.
	 */
	public void addSpeakInfo(SpeakInfo speakInfo) {
		speakInfosNow.add(speakInfo);
		GLog.info("isReady:"+isReady+"--isSpeaking:"+isSpeaking);
		if (isReady && !isSpeaking) {
			startPlayNow(speakInfo);
		}

	}

	/**
	 * Example: a message with count 3 is spoken now and moves to speakInfos with count 2, while
	 * one with count 1 is spoken once and dropped.
	 */
	public void startPlayNow(SpeakInfo speakInfo) {
		for (int i = 0; i < speakInfosNow.size(); i++) {
			if (speakInfosNow.get(i).content.equals(speakInfo.content)) {
				speakInfosNow.get(i).count--;
				if (speakInfosNow.get(i).count != 0) {
					speakInfos.add(speakInfosNow.get(i));
				}
				speakInfosNow.remove(i);
				isSpeaking = true;
				mTts.startSpeaking("[n1]" + speakInfo.content + "[n1]", mTtsListener);
				break;
			}
		}
	}

	/**
	 * Example: with speakInfos [A(2), B(1)], startPlay(A) sets nextContext to B and leaves A(1).
	 * startPlay(B) then wraps nextContext to A and removes B, and startPlay(A) removes A and
	 * clears nextContext because the list is empty.
	 */
	public void startPlay(String content) {
		for (int i = 0; i < speakInfos.size(); i++) {
			if (speakInfos.get(i).content.equals(content)) {

				if (i < speakInfos.size() - 1) {
					nextContext = speakInfos.get(i + 1).content;
				} else if (i == speakInfos.size() - 1) {
					nextContext = speakInfos.get(0).content;
				}
				speakInfos.get(i).count--;
				if (speakInfos.get(i).count == 0) {
					speakInfos.remove(i);
				}
				if (speakInfos.size() == 0) {
					nextContext = null;
				}
				mTts.startSpeaking("[n1]" + content + "[n1]", mTtsListener);
				break;
			}
		}
	}

	/**
	 * Speaks text outside both queues; when it finishes, onCompleted still continues with any
	 * queued messages.
	 */
	public void playSound(String text) {
		if (isReady && !isSpeaking) {
			mTts.startSpeaking("[n1]" + text + "[n1]", mTtsListener);
		}
	}

	private void readVolume() {
		((ShineApp) context).threadPool.execute(new Runnable() {
			@Override
			public void run() {
				FileInputStream fs = null;
				BufferedReader br = null;
				String inputString = null;
				try {
					fs = new FileInputStream(InfoUtil.localListIniFilePath);
					br = new BufferedReader(new InputStreamReader(fs));
					while ((inputString = br.readLine()) != null) {
						String a[] = inputString.split("=");
						if (a[0].equals("volume")) {
							callVoice = Integer.parseInt(a[1]);
							AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
							// The value is a percentage of the stream maximum, and the cast
							// applies to the product before the integer division. For example, 50
							// with a maximum of 15 gives 750/100 = 7.
							callVoice = (int) (float) (callVoice * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))/100;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						fs.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						br.close();
					} catch (Exception e) {

						e.printStackTrace();
					}
				}

			}
		});
	}

}
