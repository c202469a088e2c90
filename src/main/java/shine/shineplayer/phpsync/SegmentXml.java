/*
 * One segment element's attributes as read by ManageInfoParser.readSegment, each null when the
 * attribute is absent. The boolean flags start false and the parser leaves them untouched.
 */
package shine.shineplayer.phpsync;

import java.io.Serializable;

public class SegmentXml implements Serializable{
	
	public String openTime;
	
	public String day;
	
	public String volume;
	
	public String closeTime;
	
	public boolean alreadySetFlag;
	
	public boolean alreadyDurSetFlag;
	public boolean alreadyNotDurSetFlag;
	
	public String startDate;
	
	public String stopDate;

	/**
	 * Leaves out the dates and the three flags.
	 */
	@Override
	public String toString() {
		return "SegmentXml [openTime=" + openTime + ", day=" + day + ", volume="
				+ volume + ", closeTime=" + closeTime + "]";
	}

}
