/*
 * One message to speak: its text and how many plays MiTts has left for it.
 */
package shine.shineplayer.view.mi;

public class SpeakInfo {

	public String content;
	public int count;

}
