/*
 * Plain holder for one parsed <common> control block, filled by ManageInfoParser.readTask. Most
 * values come with a paired timestamp taken from the element's timestamp attribute.
 * ManageInfoParserThread compares those timestamps with the previously saved file and nulls out
 * values that have not changed, so a null value means "absent or unchanged".
 */
package shine.shineplayer.phpsync;

import java.util.ArrayList;

public class ControlXml {
	
	public static final String manualVol_INTERVAL_FLAG = "0";
	
	public static final String manualVol_SYSTEM_FLAG = "1";
	
	/**
	 * Has no timestamp, so ManageInfoParserThread compares the text itself and nulls it when equal
	 * to the saved value.
	 */
	public String terminaltype;
	
	public String qtWebDemoanVertcialShow;
	
	public String roll_height;

	public String manualVol;
	
	public String systemvolume;
	
	public String Keymd5;
	
	/**
	 * Null when the element was missing or its timestamp matched the saved copy; an empty list
	 * when the element was present but had no segment children.
	 */
	public ArrayList<SegmentXml> volumeControlLists;
	
	public ArrayList<SegmentXml> c2ControlLists;
	
	public ArrayList<SegmentXml> screenControlLists;

	public ArrayList<SegmentXml> ftpControlLists;

	/**
	 * Each is null when the element or its timestamp attribute is missing, and a null timestamp
	 * means the paired value is never treated as unchanged.
	 */
	public String qtWebDemoanVTimestamp;
	public String roll_heightTimestamp;
	public String manualVolTimestamp;
	public String systemvolumeTimestamp;
	public String Keymd5Timestamp;
	
	public String volumeControlTimestamp;
	public String c2ControlTimestamp;
	
	public String screenControlTimestamp;
	public String ftpControlTimestamp;
	
	@Override
	public String toString() {
		return "ControlXml [terminaltype=" + terminaltype
				+ ", qtWebDemoanVertcialShow=" + qtWebDemoanVertcialShow
				+ ", roll_height=" + roll_height + ", systemvolume="
				+ systemvolume +", manualVol="+ manualVol +", Keymd5="+ Keymd5
				+ ", volumeControlLists="
				+ volumeControlLists +", c2ControlLists=" + c2ControlLists 
				+ ", screenControlLists=" + screenControlLists 
				+ ", ftpControlLists=" + ftpControlLists
				+ ", qtWebDemoanVTimestamp=" + qtWebDemoanVTimestamp
				+ ", roll_heightTimestamp=" + roll_heightTimestamp
				+ ", manualVolTimestamp=" + manualVolTimestamp
				+ ", systemvolumeTimestamp=" + systemvolumeTimestamp
				+ ", Keymd5Timestamp=" + Keymd5Timestamp
				+ ", volumeControlTimestamp=" + volumeControlTimestamp
				+ ", c2ControlTimestamp=" + c2ControlTimestamp
				+ ", screenControlTimestamp=" + screenControlTimestamp
				+ ", ftpControlTimestamp=" + ftpControlTimestamp + "]";
	}
	
}
