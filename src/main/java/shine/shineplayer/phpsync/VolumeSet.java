/*
 * Sets the music stream volume from a 0–100 level, scaled to the device's maximum for that stream.
 */
package shine.shineplayer.phpsync;

import android.content.Context;
import android.media.AudioManager;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.ShineApp;

/**
 * 音量设置
 */
public class VolumeSet {
	
	//设置音量
	public void resetSystemVolume(int vollevel,ShineApp app) {
		// The two literals differ, so this branch is never taken and the AudioManager path always
		// runs.
		if ("no_system".equals("haixin55") && HomeActivity.hotelSManager != null) {
			HomeActivity.hotelSManager.setVolume(vollevel);
		} else {
			AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

			if (am == null) {
				return;
			}
			
			float streamMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			
			// The level is a percentage: with a maximum of 15, 15/100 gives 0.15, and level 50
			// gives 7.5, truncated to 7.
			streamMaxVolume = streamMaxVolume / 100;
			int volume = (int) (vollevel * streamMaxVolume);
			
			// Flag 0 sets the volume without showing the system volume UI.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			
		}
	}
}
