/*
 * Holds one source's download record: url, task id, state, date, size, percent, type and region.
 */
package shine.shineplayer.ftpdownload;

/**
 * 临时存储xml中各个元素
 */
public class FtpElementXml {
	public String url;
	public String id;
	public String name;
	public String state;
	public String lastDate;
	public String size;
	public String downPrecent;
	public String type;
	public String regionWidth;
	public String regionHeight;
}
