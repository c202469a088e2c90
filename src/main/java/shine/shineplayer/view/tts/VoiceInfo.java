/*
 * Settings for one spoken request, with defaults used when the XML leaves an attribute out: one
 * repeat, local engine, speed, pitch and volume as strings, a single default voice name, Chinese
 * type and warning sound off.
 */
package shine.shineplayer.view.tts;

import java.util.ArrayList;

public class VoiceInfo {
	public static final String TYPE_Chinese = "0";
	public static final String TYPE_Tibetan = "1";
	public static final String SOUND_ON = "on";
	public static final String SOUND_OFF = "off";

	public int count = 1;
	/**
	 * Repeat counter advanced by TtsPlayer until it reaches count.
	 */
	public int index;
	public String engIneType = "local";
	public String speed = "50";
	public int digitMode;
	public String text;
	public ArrayList<String> nameList = new ArrayList<String>();
	public String pitch = "50";
	public String volume = "100";
	public String type;
	public String warnSound;

	public VoiceInfo() {
		super();
		this.nameList.add("xiaoyan");
		type = TYPE_Chinese;
		warnSound = SOUND_OFF;
	}
	@Override
	public String toString() {
		return "VoiceInfo [count=" + count + ", engIneType=" + engIneType
				+ ", speed=" + speed + ", digitMode=" + digitMode + ", text="
				+ text + ", nameList=" + nameList + ", pitch=" + pitch
				+ ", volume=" + volume + "]";
	}





	
}
