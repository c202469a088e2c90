/*
 * Three public fields, no behavior; each starts at null or zero.
 */
package shine.shineplayer.ftp;

/**
 * 文件上传请求：本地文件、服务器路径与类型
 */
public class UploadBean {
	public String src;
	public String path;
	public int type;
}
