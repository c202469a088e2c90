/*
 * Public mutable fields only; name starts empty, the rest at zero or null.
 */
package shine.shineplayer.ftp;

/**
 * FTP下载进度：元素总数、当前序号、进度文字、任务类型与当前文件名
 */
public class FtpBean {
	public int totalCount;
	public int curCount;
	public int flag;
	public String persent;
	public String name = "";
}
