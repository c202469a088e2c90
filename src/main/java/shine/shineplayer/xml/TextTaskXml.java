/*
 * Holds a text message task: content, font, size, hex colours, scroll speed and height, and its
 * send and end date and time.
 */
package shine.shineplayer.xml;

public class TextTaskXml {
	public int id;
	public int left;
	public int right;
	public String content;
	public String font;
	public int size;
	public String hexcolor;
	public String hexbackground;
	public String sendDate;
	public String sendTime;
	public String endDate;
	public String endTime;
	public String lastlogin; //创建时间
	public float speed;
	public int taskType;
	/**
	 * Starts at 0 unless set.
	 */
	public int rollHeight = 0;
	/**
	 * Leaves left, right, taskType and rollHeight out of the printed text.
	 */
	@Override
	public String toString() {
		return "TextTaskXml [content=" + content + ", font=" + font
				+ ", id=" + id + ", size=" + size + ", hexcolor=" + hexcolor
				+ ", hexbackground=" + hexbackground + ", sendDate="
				+ sendDate + ", sendTime=" + sendTime + ", endDate=" + endDate
				+ ", endTime=" + endTime + ", lastlogin=" + lastlogin
				+ ", speed=" + speed + "]";
	}
	
	
}
