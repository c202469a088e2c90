/*
 * Groups one FTP task with the list of its downloads.
 */
package shine.shineplayer.ftpdownload;

import java.util.ArrayList;

/**
 * 下载模型类
 */
public class FtpInfo{
	public FtpTaskEntity ftptask;
	public ArrayList<DownloadInfo> ftpPathLists;
}
