/*
 * Holds integer key codes that ElementPlayerKeyClient compares with KeyEvent.getKeyCode(), so they
 * are Android key code values; KEY_BACK equals KeyEvent.KEYCODE_BACK.
 */
package shine.shineplayer.play;

public class ShineKeyEvent {
    public static final int KEY_TOP = 47;
    public static final int KEY_TOP2 = 142;
    public static final int KEY_BACK = 4;
    public static final int KEY_DEL = 67;
    public static final int KEY_ENTER = 66;

    public static final int KEY_VOLUME_ADD = 24;
    public static final int KEY_VOLUME_DESC = 25;

    public static final int KEY_CHDN = 30;
    public static final int KEY_CHUP = 29;
}
