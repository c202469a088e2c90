/*
 * Plays an MP3 file by decoding it through the native decoder on a background thread and streaming
 * the PCM into an AudioTrack. playAudioMethod stops any earlier playback, opens the file, builds
 * the track, then starts the thread. stopAudioTrack signals that thread through static volatile
 * flags and polls until it ends. When the decoder runs out of data, the thread notifies
 * HomeActivity's handler with the file path.
 */
package com.alrilin.libmad;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;

import shine.shineplayer.HomeActivity;

public class AudioTrackMp3Play { 
	private NativeMP3Decoder MP3Decoder;
	private AudioTrack mAudioTrack;
	private int ret;
	
	private short audioBuffer[];
	private int mAudioMinBufSize;
	
	private int samplerate;
	
	private Context context;
	private Thread mThread;    //创建线程
	/**
	 * True while the decode thread should keep looping. The thread clears it before it returns,
	 * and stopAudioTrack polls it to learn the thread is done. Being static, these flags are
	 * shared by every instance.
	 */
	private static volatile boolean mThreadFlag;
	/**
	 * True when no playback is active. It makes stopAudioTrack a no-op, so stopping twice, or
	 * before any play, does nothing.
	 */
	private static volatile boolean mThreadAlreadyExitFlag;
	/**
	 * Set by stopAudioTrack to ask the thread to leave after its current write or sleep.
	 */
	private static volatile boolean mThreadNeedExitFlag;
	
	public AudioTrackMp3Play(Context c){
		MP3Decoder = new NativeMP3Decoder();
        context = c; 
        mThreadFlag = true;
        mThreadAlreadyExitFlag = true;
        mThreadNeedExitFlag = false;
	}
	
    public void playAudioMethod(final String filePath) {
    	// An earlier playback still running is stopped first, so its thread and file are closed
    	// before the decoder is reopened.
    	if(mThreadAlreadyExitFlag != true){
    			stopAudioTrack();
    	}
    	
		ret = MP3Decoder.initAudioPlayer(filePath, 0);
		// On -1 the flags are left untouched, so stopAudioTrack stays a no-op.
		if (ret == -1) {
			Log.i("info", "Couldn't open file '" + filePath + "'");
			MP3Decoder.closeAduioFile();
			return;
		} else {
			mThreadFlag = true;
			mThreadAlreadyExitFlag = false;
			mThreadNeedExitFlag = false;
		}
		
		initAudioPlayer();
		// mThreadFlag is cleared first so stopAudioTrack's wait loop ends at once, closes the file
		// and resets the flags.
		if (mAudioTrack == null) {
			mThreadFlag = false;
			stopAudioTrack();
			return;		
		}
        
		audioBuffer = new short[1024 * 1024];
		mThread = new Thread(new Runnable() {  
			public void run() {  
				while(mThreadFlag == true) {
					if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED) {
						// A zero return ends playback. mThreadFlag is cleared before
						// stopAudioTrack so that its wait loop does not block this same thread.
						// The constructor's Context must be a HomeActivity, or the cast throws.
						if (MP3Decoder.getAudioBuf(audioBuffer, mAudioMinBufSize) == 0) {
							mThreadFlag = false;
							stopAudioTrack();
							Message m = ((HomeActivity)context).homeHandler.obtainMessage();
							m.obj = filePath;
							m.what = HomeActivity.MSG_SHINE_SERVICE_mp3_play_complete;
							m.sendToTarget();
							return;
						} else {
							mAudioTrack.write(audioBuffer, 0, mAudioMinBufSize);
						}
					} else {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Checked after each write or sleep. The thread returns without cleanup
					// because stopAudioTrack, waiting on mThreadFlag, does it.
					if(mThreadNeedExitFlag == true) {
						mThreadFlag = false;
						return;
					}
				}
				stopAudioTrack();
			}  
		}); 
		mThread.start();  //启动线程
    }
    
    private void initAudioPlayer() {	
		samplerate=MP3Decoder.getAudioSamplerate();
		
		//使用解码器采样率的一半
		samplerate /= 2;   
		
    	// Sized for 16-bit stereo at the halved rate. The same value is the per-pass count for
    	// getAudioBuf and write.
    	mAudioMinBufSize = AudioTrack.getMinBufferSize(samplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT);
    			
    	try{
    		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_STEREO,AudioFormat.ENCODING_PCM_16BIT, mAudioMinBufSize, AudioTrack.MODE_STREAM);
    	} catch(Exception e){
    		// If construction fails, play() is skipped and mAudioTrack is set to null.
    		mAudioTrack = null;
    		return;
    	}
		
    	mAudioTrack.play();
    }
    
	/**
	 * Blocks, polling every 200 ms, until the thread clears mThreadFlag, then closes the file and
	 * the track.
	 */
	public void stopAudioTrack() {
		if(mThreadAlreadyExitFlag == true) {
			return;
		}
		
		mThreadNeedExitFlag = true;
		while(mThreadFlag == true) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(MP3Decoder != null) {
			MP3Decoder.closeAduioFile();
		}
		
		// Stop and release happen only when the track reports PLAYSTATE_PLAYING.
		if(mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {  
			mAudioTrack.stop();
			mAudioTrack.release();
		}
		
		audioBuffer = null;
				
		mThreadAlreadyExitFlag = true;
	}
	
	/**
	 * Mutes both channels instead of pausing, so the thread keeps decoding and writing.
	 */
	public void pauseMp3() {
		if (mAudioTrack != null) {
			mAudioTrack.setStereoVolume(0, 0);
		}
	}

	public void resumeMp3() {
		if (mAudioTrack != null) {
			mAudioTrack.setStereoVolume(1.0f, 1.0f);
		}
	}
		
	static{                               
    	System.loadLibrary("mad");   
    } 
}
