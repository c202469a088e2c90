/*
 * One timed-playback period: start and end as longs, with its source.
 */
package shine.shineplayer.xml;

//播放周期信息类（定时播放）
public class PAFInfo {
	
	public long startTime;
	public long endTime;
	public String src;
}
