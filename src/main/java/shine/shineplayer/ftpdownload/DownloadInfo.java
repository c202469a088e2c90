/*
 * Plain data holder for one download item; needDownload starts true.
 */
package shine.shineplayer.ftpdownload;

public class DownloadInfo {
	public String md5;
	public String src;
	public String newSrc;
	public boolean needDownload = true;
	public int width;
	public int height;
}
