/*
 * Pairs a source path with its download state, error text and notify flag.
 */
package shine.shineplayer.ftpdownload;

public class FtpErrorSrc {
	public String src;
	public int downState;//下载状态
	public String errorStr;
	public boolean needNotifyFlag;
	public FtpErrorSrc(String src,int downState){
		this.src = src;
		this.downState = downState;
	}
}
