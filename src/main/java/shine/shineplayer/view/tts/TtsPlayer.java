/*
 * Queues VoiceInfo requests and speaks them one at a time through a speech synthesizer, optionally
 * preceded by a warning sound from a MediaPlayer. myList holds the queue, with the item now
 * playing at its head. ttsPlay appends to it, startPlay starts playback only when nothing else is
 * queued, and each completion removes the head and starts the next item. An item repeats count
 * times before the queue advances. The element player's video volume is lowered while speech plays
 * and restored when the queue runs dry, and loadJs reports start, failure and end to the page
 * script.
 */
package shine.shineplayer.view.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SynthesizerListener;

import java.io.IOException;
import java.util.ArrayList;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.play.ElementPlayerImpl;

public class TtsPlayer {

    private SpeechSynthesizer mTts;
    static String TAG = "info";
    private static TtsPlayer TV_SELF;

    int index;
    int count;
    /**
     * Shared static queue; index 0 is the item currently playing or about to play.
     */
    public static ArrayList<VoiceInfo> myList = new ArrayList<VoiceInfo>();
    /**
     * Set by destroyTTS; once true, ttsPlay and startPlay ignore every request.
     */
    private boolean destoryFlag = false;
    /**
     * Created on the thread that builds the singleton, so delayed repeats run on that thread's
     * Looper.
     */
    Handler handler = new Handler();
    VoiceInfo ttsInfo;
    ElementPlayerImpl ePlayerImpl = null;
    /**
     * -1 means no override; any other value set by setVolume replaces each item's own volume.
     */
    private int volume = -1;
    /**
     * True only between init and a successful onInit, telling the callback to start the pending
     * ttsInfo itself.
     */
    private boolean selfInit = false;
    private InitListener mTtsInitListener = new InitListener() {
        public void onInit(ISpeechModule module, int status) {
            Log.i(TAG, "InitListener init() code = " + status);
            // Only status 0 clears isPreParing; on any other status it stays true, so startPlay
            // keeps refusing to start new items.
            if (status == 0) {
                Log.i("info", "初始化成功");
                isPreParing = false;
                if (selfInit) {
                    if (ttsInfo != null) {
                        startPlay(ttsInfo, true);
                    }
                    selfInit = false;
                }

            }
        }
    };

    /**
     * Calls the page function getPlayVoiceInfo with the code: 0 after speech starts, -1 when it
     * fails to start, 1 when the queue has finished. setElementPlayer must have been called first.
     */
    final void loadJs(int code) {
        GLog.info("loadJs,code=  "+code);
        String jsMethod = "getPlayVoiceInfo('" + code + "')";
        ePlayerImpl.elementManager.loadJsMethod(jsMethod);
    }

    private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {

        @Override
        public void onSpeakResumed() {
        }

        @Override
        public void onSpeakProgress(int arg0) {
        }

        @Override
        public void onSpeakPaused() {
        }

        @Override
        public void onSpeakBegin() {
            ePlayerImpl.pauseVideoVolume();
        }

        @Override
        public void onCompleted(int arg0) throws RemoteException {
            try {
                // Blocks this callback for 300 ms before deciding what plays next.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onCompleted count =" + count+",index="+index);
            if (++ttsInfo.index < count) {
                handler.postDelayed(() -> {
                    PlayVoice(ttsInfo);
                }, 1000);
            } else {
                // The head is the item just finished; the next one plays with or without its
                // warning sound.
                if (myList != null && myList.size() > 1) {
                    VoiceInfo vInfo1 = myList.get(1);
                    myList.remove(0);
                    if (VoiceInfo.SOUND_ON.equals(vInfo1.warnSound)) {
                        playWarnSound(vInfo1);
                    } else if (VoiceInfo.SOUND_OFF.equals(vInfo1.warnSound)) {
                        PlayVoice(vInfo1);
                    }
                } else {
                    // The last item finished: report the end, empty the queue and restore the
                    // video volume.
                    if (myList.size() == 1) {
                        loadJs(1);
                        Log.i("info", " 放完了，无需停止叫号。等待重新叫号");
                        myList.remove(0);
                        ePlayerImpl.resumeVideoVolume();

                    } else if (myList.size() < 1) {
                        loadJs(1);
                        Log.i("info", " 放完了，无需停止叫号。等待重新叫号");
                        ePlayerImpl.resumeVideoVolume();
                        ttsInfo = null;
                    }
                }
            }


        }

        @Override
        public void onBufferProgress(int arg0) throws RemoteException {
        }
    };
    private Context context;

    /**
     * Lazily creates the singleton; the Context from the first call is the one kept, and later
     * arguments are ignored.
     */
    public static TtsPlayer getInstance(Context context) {
        if (TV_SELF == null) {
            TV_SELF = new TtsPlayer(context);
        }
        return TV_SELF;
    }

    private TtsPlayer(Context context) {
        this.context = context;
    }

    private boolean isPreParing = false;

    /**
     * Asynchronous: the synthesizer reports readiness through mTtsInitListener, which then plays
     * ttsInfo.
     */
    private void init() {
        GLog.info("tts初始化。。。。");
        isPreParing = true;
        destoryFlag = false;
        selfInit = true;
        mTts = new SpeechSynthesizer(context, mTtsInitListener);
    }

    /**
     * Stops speech and restores the video volume, but leaves myList as it is.
     */
    public void stop() {
        if (mTts != null) {
            mTts.stopSpeaking(mTtsListener);
            ePlayerImpl.resumeVideoVolume();
        }
    }

    /**
     * Precondition: mTts must exist, that is after the first ttsPlay and before destroyTTS.
     */
    public void pause() {
        mTts.pauseSpeaking(mTtsListener);
    }

    public void resume() {
        mTts.resumeSpeaking(mTtsListener);
    }

    /**
     * Appends the item and resets its repeat counter. While no synthesizer exists, the item is
     * stored as ttsInfo and the synthesizer is started. Otherwise the call goes through startPlay,
     * which starts the item only if it is alone in the queue.
     */
    void ttsPlay(VoiceInfo vInfo) {


        GLog.info("info:" + (vInfo == null));
        if (vInfo == null || destoryFlag) {
            return;
        }

        myList.add(vInfo);
        vInfo.index = 0;

        if (mTts == null) {
            this.ttsInfo = vInfo;
            this.count = ttsInfo.count;
            init();
        } else {
            startPlay(vInfo, false);
        }


    }

    public void setElementPlayer(ElementPlayerImpl ePlayerImpl) {
        this.ePlayerImpl = ePlayerImpl;
    }

    /**
     * selfInit forces playback after init even if several items were queued while the synthesizer
     * was preparing. Items waiting behind the head are started from the completion callbacks.
     */
    private void startPlay(VoiceInfo vInfo, boolean selfInit) {
        GLog.info("tts播放。。。。：" + (vInfo == null) + "==" + destoryFlag);
        if (vInfo == null || destoryFlag) {
            return;
        }

        // Parsed as (size == 1 && !isPreParing) || selfInit.
        if (myList.size() == 1 && !isPreParing || selfInit) {
            if (VoiceInfo.SOUND_ON.equals(vInfo.warnSound)) {
                playWarnSound(vInfo);
            } else if (VoiceInfo.SOUND_OFF.equals(vInfo.warnSound)) {
                PlayVoice(vInfo);
            }
        }


    }

    /**
     * Chinese items go to the synthesizer with their own parameters, and Tibetan items go to
     * TibetanPlayer with their repeat count. A failure in setParam skips the item through
     * completPlay.
     */
    final void PlayVoice(VoiceInfo vInfo) {
        if (VoiceInfo.TYPE_Chinese.equals(vInfo.type)) {
            this.ttsInfo = vInfo;
            this.index = ttsInfo.index;
            // onCompleted compares the advancing index against this count, so it must come from
            // the item being spoken.
            this.count = ttsInfo.count;
            try {
                setParam(vInfo);
            } catch (Exception e) {
                e.printStackTrace();
                completPlay();
                return;
            }
            String playText = vInfo.text;


            int ret = mTts.startSpeaking(playText, mTtsListener);

            if (ret != 0) {
                GLog.info("start speak error : " + ret);
                loadJs(-1);
            } else {
                GLog.info("start speak success.");
                loadJs(0);
            }
        } else if (VoiceInfo.TYPE_Tibetan.equals(vInfo.type)) {
            //藏文读音
            ePlayerImpl.pauseVideoVolume();
            TibetanPlayer.getInstance().playVoice(vInfo, vInfo.count, context);
        }

    }

    /**
     * Clears the queue and frees the synthesizer. destoryFlag then makes ttsPlay return at once,
     * so init is never reached again and this singleton stays silent.
     */
    public void destroyTTS() {
        GLog.info("销毁TTS");
        if (mTts != null) {
            mTts.stopSpeaking(mTtsListener);
            myList.clear();
            mTts.destory();
            mTts = null;

            destoryFlag = true;
        }
    }

    /**
     * Throws if nameList is empty; PlayVoice treats any exception here as a skipped item.
     */
    private void setParam(VoiceInfo info) throws Exception {
        mTts.setParameter("engine_type", info.engIneType);
        mTts.setParameter("voice_name", info.nameList.get(0));
        mTts.setParameter("speed", info.speed);
        mTts.setParameter("pitch", info.pitch);
        if (volume != -1) {
            mTts.setParameter("volume", String.valueOf(volume));
        } else {
            mTts.setParameter("volume", info.volume);
        }
    }

    private MediaPlayer mediaPlayer;

    /**
     * Plays the file at InfoUtil.dingdongFilePath and speaks the item from its completion
     * callback. If the file cannot be read, the item is spoken at once.
     */
    final void playWarnSound(VoiceInfo vInfo) {
        mediaPlayer = new MediaPlayer();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.reset();
        }

        try {
            mediaPlayer.setDataSource(InfoUtil.dingdongFilePath);
            mediaPlayer.prepare();
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                PlayVoice(vInfo);
            });

        } catch (IOException e) {
            GLog.error("缺少提示音文件");
            mediaPlayer.release();
            mediaPlayer = null;
            PlayVoice(vInfo);

        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Advances the queue the way onCompleted does, but without repeats: it drops the head and
     * plays the next item, or resets when the finished item was the last. The video volume is
     * restored when one item or none was left.
     */
    void completPlay() {
        GLog.error("播放完成");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (myList != null && myList.size() > 1) {
            VoiceInfo vInfo1 = myList.get(1);
            myList.remove(0);
            if (VoiceInfo.SOUND_ON.equals(vInfo1.warnSound)) {
                playWarnSound(vInfo1);
            } else if (VoiceInfo.SOUND_OFF.equals(vInfo1.warnSound)) {
                PlayVoice(vInfo1);
            }
        } else {
            if (myList != null && myList.size() == 1) {
                loadJs(1);
                GLog.info(" 放完了，无需停止叫号。等待重新叫号");
                myList.remove(0);
                ePlayerImpl.resumeVideoVolume();

            } else {
                ePlayerImpl.resumeVideoVolume();
            }
        }

    }
}
