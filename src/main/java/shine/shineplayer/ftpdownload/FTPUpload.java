/*
 * Wraps an Apache Commons Net FTPClient to log in, build remote directory chains, upload a local
 * file (whole or appended from an offset), rename remote files and read a remote file's timestamp.
 * connect must succeed before the other calls. upload sets binary type, control encoding, buffer
 * size and a data-connection mode, then delegates to uploadFile. If that attempt throws or cannot
 * open a data connection, upload retries with the next mode (0 passive, 1 active, 2 active with
 * EPSV for IPv4). Remote paths are sent as their GBK bytes read back as ISO-8859-1, which matches
 * the control encoding set on the client.
 */
package shine.shineplayer.ftpdownload;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import shine.shineplayer.log.GLog;

/**
 /上传FTP类
 /包括创建目录，上传文件，断点续传
 /上传状态由枚举类定义
 */
public class FTPUpload{
	/**
	 * Shared by every method here; disconnect sets it to null.
	 */
	public FTPClient ftpClient ;
    public FTPUpload()//构造函数，初始化ftp对象
    {
         ftpClient = new FTPClient();
        //设置将过程中使用到的命令输出到控制台
        ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
    }

    /**
     * Returns true at once when the client is already connected, without checking that a login
     * took place.
     */
    public boolean connect(String ip, int port,String user, String password)
            throws IOException {
        if(!ftpClient.isConnected()){
            // Connect, data, socket and keep-alive timeouts are all 10 seconds (10*1000 ms).
            ftpClient.setConnectTimeout(10*1000);
            ftpClient.connect(ip, port);
        	 // Set after connect; paths passed later are converted from GBK to ISO-8859-1 so their
        	 // bytes reach the server unchanged.
        	 ftpClient.setControlEncoding("iso-8859-1"); //这里备注了中文乱码的问题
        	 ftpClient.setDataTimeout(10*1000);
             ftpClient.setSoTimeout(10*1000);
             ftpClient.setControlKeepAliveTimeout(10*1000);
             // The reply code checked here is the server greeting received during connect.
             if (FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {//登录成功
                if (ftpClient.login(user, password)) {
                    return true;
                }
             }
             // Only the connection is closed, so this object can be used again after a failed
             // login.
             ftpClient.disconnect();
             return false;
        }else{
        	
        	return true;
        }
    }
 
    /**
     * 功能：上传本地文件
     * @param localPath
     * @param newName
     * @param mode
     * @return
     * @throws IOException
     */
    public UploadStatus upload(String localPath, String newName, int mode) throws IOException {
    	// mode selects the data-connection style and is raised by one on each retry.
    	GLog.info("local:" + localPath + "==" + newName + "==" + mode);
        //设置模式
        ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        ftpClient.setControlEncoding("iso-8859-1");
        // 1024*1024*10 = 10,485,760 bytes of transfer buffer.
        ftpClient.setBufferSize(1024*1024*10);
        // Any mode other than 0, 1 or 2 leaves the client's current data-connection mode as it is.
        switch (mode) {
		case 0:
			ftpClient.enterLocalPassiveMode();
			break;
		case 1:
			ftpClient.enterLocalActiveMode();
			break;
		case 2:
			ftpClient.enterLocalActiveMode();
			ftpClient.setUseEPSVwithIPv4(true);
			break;
		}
        

 /*Passive（被动模式）：使用在处于防火墙之后的网络上，
  *这种模式使得用户可以绕过防火墙的安全限制。服务器端
  *创建一个SocketServer, 并侦听一个端口，然后在PASV命
  *令中把IP地址和端口号传给客户，客户端开启一个
  *SocketClient连接这些值。PASV对应的字符串是
  *227 (xxx, xxx, xxx, xxx, ppp,ppp) 
 
 Active（主动模式）：使用在客户端处于一个防火墙之后，
  *这个模式可以使得FTP客户端和服务器之间的防火墙无缝
  *通过。客户端通过执行PORT命令来使用，这个命令指定了
  每个用户连接服务器希望侦听的端口（通常是在1024以上），
 *然后服务端会连接到这个端口。PORT字符串的格式是 
 *PORT (aaa, aaa, aaa, aaa, ppp, ppp)*/

        

        UploadStatus status;
        try {
            // Offset 0, so each attempt replaces the remote file with the whole local file.
            status = uploadFile(newName, new File(localPath), ftpClient, 0);
        } catch (Exception e) {
        	e.printStackTrace();
            // 失败后依次尝试下一种传输模式
            if (mode < 2) {
            	// Recursion gives at most three attempts (modes 0, 1, 2). At mode 2 the exception
            	// is rethrown to the caller.
            	return upload(localPath, newName, mode + 1);
            }
            
          	throw e;
		}
        // 未能建立数据连接时同样尝试下一种传输模式
        if (status == UploadStatus.Upload_New_File_Failed && mode < 2) {
            // A null data stream from uploadFile is treated like an exception and moves on to the
            // next mode.
            return upload(localPath, newName, mode + 1);
        }
        return status;
    }
 
    /**
     * 功能：断开ftp连接
     * @throws IOException
     */
    public void disconnect() throws IOException {
        // A logout failure is only printed, so disconnect still runs after it.
        if (ftpClient != null) {
            try {
                ftpClient.logout();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
          ftpClient = null;

        }
    }
    
    /**
     * Does nothing when not connected; a failed rename is only printed and is not reported to the
     * caller.
     */
    public void renameFtpFile(String remoteOldName,String remoteNewName){
    	if (ftpClient.isConnected()) {
    		try {
				ftpClient.rename(remoteOldName, remoteNewName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
 
    /**
     * 功能：创建远程目录
     * @param remote
     * @return
     * @throws IOException
     */
    public UploadStatus CreateDirecroty(String remote,FTPClient ftpClient)
            throws IOException {
        // Takes the directory part of remote, including its last '/'. For example "/a/b/c.mp4"
        // gives "/a/b/". If that directory is "/" or can already be entered, nothing is created.
        // Otherwise each segment is entered or made in turn, leaving the working directory at the
        // target.
        UploadStatus uploadStatus = UploadStatus.Create_Directory_Success;
        String directory = remote.substring(0, remote.lastIndexOf("/") + 1);
        if (!directory.equalsIgnoreCase("/")
                && !ftpClient.changeWorkingDirectory(new String(directory.getBytes("GBK"),"iso-8859-1"))) {//字符集编码，这一行很重要，这是目的是切换到ftp下的具体目录。
        	               

            // 如果远程目录不存在，则继续创建，其原理是切换到自己想要的目录
            String rd = "";
          
            int start = 0;
            int end = 0;
            // An absolute path starts the walk at the root, skipping the leading '/'. A relative
            // one walks from the current working directory.
            if (directory.startsWith("/")) {
                start = 1;
                ftpClient.changeWorkingDirectory("/");
            }
            end = directory.indexOf("/", start);
            while (end > start) {
                 // remote and directory share the same prefix, so the indexes found in directory
                 // slice remote correctly.
                 rd = new String(remote.substring(start, end).getBytes("GBK"),"iso-8859-1");
                if (!ftpClient.changeWorkingDirectory(rd)) {
                    if (ftpClient.makeDirectory(rd)) {
                       
                        // The new directory becomes the parent for the next segment.
                        ftpClient.changeWorkingDirectory(rd);//将此作为工作目录，在下次循环中进行判断.循环中本次循环的工作目录在下次循环中就是父目录
                       
                    }else {
                        System.out.println("创建目录失败");
                        // Stops at the first failure; the working directory stays at the last
                        // segment that was entered.
                        uploadStatus = UploadStatus.Create_Directory_Fail;
                        return uploadStatus;
                    }
                }

                // For "/a/b/": first pass start=1, end=2 gives "a"; then start=3, end=4 gives "b";
                // then indexOf returns -1 and the loop ends.
                start = end + 1;
                end = directory.indexOf("/", start);

                // 检查所有目录是否创建完毕
                if (end <= start) {
                    break;
                }
            }
            
        }
        return uploadStatus;
    }
 
    /**
     * 功能：上传文件
     * uploadFile上传文件到服务器(整个过程比较复杂，请好好看一看)
     * @param remoteFile
     * @param localFile
     * @param fc
     * @param offset
     * @return
     * @throws IOException
     */
    public UploadStatus uploadFile(String remoteFile, File localFile,
            FTPClient fc, long offset) throws IOException {
       
    	  // Appends localFile to remoteFile starting at offset; offset 0 replaces remoteFile with the whole file.
    	  long totalcount = localFile.length();
          // One percent of the file size, at least 1, so the division below never divides by zero;
          // a 250-byte file gives 2.
          long persent = Math.max(totalcount/100, 1);
           // Opened before the try; the finally block closes it on every path, including an early
           // return or an exception.
           RandomAccessFile raf = new RandomAccessFile(localFile, "r");   
           OutputStream has = null;
           try {
           // storeFileStream创建了一个OutputStream, 当您写完后需要将稍微变一下顺序，就是先调用has.close()，
           //然后再调用ftpClient.completePendingCommand();否则上传的文件在服务器上将大到与上传前一样大小的文件但不能打开。
           has = offset > 0 ? fc.appendFileStream(new String(remoteFile.getBytes("GBK"),"iso-8859-1")) : fc.storeFileStream(new String(remoteFile.getBytes("GBK"),"iso-8859-1"));//OutputStream在FileInputStream在之前
           // A null stream means the server did not open a data connection. The finally block
           // still closes the file, and completePendingCommand is skipped.
           if (has == null) {
               return offset > 0 ? UploadStatus.Upload_From_Break_Failed : UploadStatus.Upload_New_File_Failed;
           }
           long currentPercent = 0, percent = 0;
           long totalBytes = 0;
           if(offset>0){
             fc.setRestartOffset(offset);
             // With offset 500 and persent 10, progress starts at 50.
             currentPercent = offset/persent;   
             percent = currentPercent;
             // Only the bytes after offset are read, and totalBytes counts from offset.
             raf.seek(offset);
             totalBytes+=offset;
           }
            // The file is copied in 1 KiB chunks until read returns -1.
            byte[] bytes = new byte[1024];
            int c;
            while ((c = raf.read(bytes)) != -1) {
            	has.write(bytes, 0, c); 
                totalBytes+=c;
              currentPercent = totalBytes/persent;	
 
                if (currentPercent !=percent){
                     percent = currentPercent;           
                }
            }   
            } finally {
            // Flush, file close and stream close each catch their own failure, so a failing step
            // does not skip the later ones.
            try { if (has != null) has.flush(); } catch (Exception e) {e.printStackTrace();}
            try {raf.close();}catch (Exception e) {e.printStackTrace();}
            try { if (has != null) has.close(); }catch (Exception e) { e.printStackTrace();} 
            }
        	// Reads the server's final reply for the transfer. It must follow the stream close
        	// above, or the server has not yet finished the file.
        	boolean isOK=fc.completePendingCommand();//关闭了才可以完成ftp上传最后的收尾工作
            UploadStatus result;
                // The append and fresh-upload cases report different statuses for the same success
                // or failure.
                if(offset>0){
                    result=  isOK?UploadStatus.Upload_From_Break_Success:UploadStatus.Upload_From_Break_Failed;
                }else{
                    result=isOK?UploadStatus.Upload_New_File_Success: UploadStatus.Upload_New_File_Failed;
                }
              GLog.error("上传结束:" + isOK);
        return result;
    }
   
   public boolean isConnected(){
	   
	return 	   ftpClient.isConnected();
   }
   
   public long getFileDate(String remoteFile){
	   try {
		// Timestamp in ms of the first listed entry; -1 is returned on IOException or an empty listing.
		FTPFile[] files = ftpClient.listFiles(new String(remoteFile.getBytes("GBK"),"iso-8859-1"));
		if (files.length == 0) {
			return -1;
		}
		return    files[0].getTimestamp().getTimeInMillis();
		
	} catch (IOException e) {
		e.printStackTrace();
	}
	   return -1;
   }
   
}
