// Stand-in for the iFlytek speech SDK (com.iflytek.speech): SpeechSynthesizer, handing on to android.speech.tts.TextToSpeech.
package com.iflytek.speech;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Speaks text with the platform TextToSpeech. The parameters speed, pitch (0-100, 50 normal),
 * volume (0-100) and stream_type are applied to each utterance; engine_type and voice_name are
 * left to the platform engine. Inline tags such as "[n1]" are not spoken.
 */
public class SpeechSynthesizer implements ISpeechModule {

    private final TextToSpeech tts;
    private SynthesizerListener listener;
    private String lastText;
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private final Bundle params = new Bundle();

    public SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context, status -> {
            if (initListener != null) {
                initListener.onInit(SpeechSynthesizer.this, status);
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                try {
                    if (listener != null) {
                        listener.onSpeakBegin();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDone(String utteranceId) {
                completed(0);
            }

            @Override
            public void onError(String utteranceId) {
                completed(TextToSpeech.ERROR);
            }
        });
    }

    private void completed(int code) {
        try {
            if (listener != null) {
                listener.onCompleted(code);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setParameter(String key, String value) {
        try {
            switch (key) {
                case "speed":
                    speed = Integer.parseInt(value) / 50f;
                    break;
                case "pitch":
                    pitch = Integer.parseInt(value) / 50f;
                    break;
                case "volume":
                    params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Integer.parseInt(value) / 100f);
                    break;
                case "stream_type":
                    params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, Integer.parseInt(value));
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when speaking has started. No text is the engine's error: it is returned, and
     * the listener is told it is completed with that error, from the engine's own thread.
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        this.listener = listener;
        if (text == null || text.isEmpty()) {
            new Thread(() -> completed(TextToSpeech.ERROR)).start();
            return TextToSpeech.ERROR;
        }
        lastText = text.replaceAll("\\[[a-z]\\d+\\]", "");
        tts.setSpeechRate(speed);
        tts.setPitch(pitch);
        return tts.speak(lastText, TextToSpeech.QUEUE_FLUSH, params, "speak");
    }

    /** Stops without a completed callback. */
    public void stopSpeaking(SynthesizerListener listener) {
        this.listener = null;
        tts.stop();
    }

    /** The platform engine cannot pause: this stops, and resumeSpeaking says the text again. */
    public void pauseSpeaking(SynthesizerListener listener) {
        tts.stop();
        try {
            listener.onSpeakPaused();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void resumeSpeaking(SynthesizerListener listener) {
        if (lastText != null) {
            this.listener = listener;
            tts.speak(lastText, TextToSpeech.QUEUE_FLUSH, params, "speak");
        }
        try {
            listener.onSpeakResumed();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void destory() {
        listener = null;
        tts.shutdown();
    }
}
