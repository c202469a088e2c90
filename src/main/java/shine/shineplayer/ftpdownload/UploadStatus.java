/*
 * Results an FTP upload can report: directory creation, new upload, existing file, remote larger,
 * resumed upload, and remote deletion.
 */
package shine.shineplayer.ftpdownload;

/**
 * 功能：FTP上传状态
 **/
public enum UploadStatus {

	/**
	 * 创建目录失败和成功
	 */
	Create_Directory_Fail,
	Create_Directory_Success,

	/**
	 * 上传新文件成功和失败
	 */
	Upload_New_File_Success,
	Upload_New_File_Failed,

	/**
	 * 文件存在
	 */
	File_Exits,
	
	/**
	 * 远程文件大于本地文件
	 */
	Remote_Bigger_Local,

	/**
	 * 断点续传成功和失败
	 */
	Upload_From_Break_Success,
	Upload_From_Break_Failed, 
	Delete_Remote_Faild;
}
