/*
 * Native decoder calls that AudioTrackMp3Play uses to open, read and close files.
 */
package com.alrilin.libmad;

public class NativeMP3Decoder {
	
	public native int initAudioPlayer(String path, int offset);
	public native int getAudioBuf(short[] buf, int bufsize);
	public native int getAudioSamplerate();
	private int ret;
	public native void closeAduioFile();
}
