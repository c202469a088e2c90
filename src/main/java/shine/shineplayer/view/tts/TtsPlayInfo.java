/*
 * Carries the settings of one TTS request in public fields that callers set directly, with no
 * checks. The five-argument constructor leaves text, repeat and vType at null, 0 and null.
 */
package shine.shineplayer.view.tts;

public class TtsPlayInfo {


    /**
     * 引擎类型
     */
    public String engIneType;
    /**
     * 语音名称
     */
    public String voiceName;
    /**
     * 播放字符串
     */
    public String text;
    /**
     * 语速
     */
    public String speed;
    /**
     * 音调
     */
    public String pitch;
    /**
     * 音量
     */
    public String volume;
    /**
     * 重复次数
     */
    public int repeat;

    public String vType;


    public TtsPlayInfo() {
    }

    public TtsPlayInfo(String engIneType, String voiceName, String speed, String pitch, String volume) {
        this.engIneType = engIneType;
        this.voiceName = voiceName;
        this.speed = speed;
        this.pitch = pitch;
        this.volume = volume;
    }
}
