/*
 * Static helpers for a player that reads resource paths, local files and storage sizes.
 * getDownLoadSrc pulls the values of src and background attributes out of markup text.
 * findStampFileName finds a file in a directory by name prefix, and the blank helpers strip
 * whitespace from strings. getStrContent scans a text file for a USB sync marker.
 * getAvailableSpace and diskSpace query the partition of a path through StatFs. diskSpace converts
 * the sizes to megabytes and formats them with getSizeStr into a DiskInfoEntity.
 */
package shine.shineplayer.xml;

import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.phpsync.DiskInfoEntity;

public class StringExecuteUtil {
	
	/**
	 * Megabytes held back from both total and available space, only when the path contains
	 * InfoUtil.localMainDir.
	 */
	private static final int levelMem = 600;
	
	public static ArrayList<String> getDownLoadSrc(String content){
		ArrayList<String> urls = new ArrayList<String>();
        // The quotes around the value are optional, and the value runs up to the next single or
        // double quote character.
        Pattern pa = Pattern.compile("src\\s*=\\s*(\"|'|)([^\"']*)(\"|'|)");//匹配src属性
        Matcher ma = pa.matcher(content);
        while(ma.find()){
        	// Group 2 is the value without the quotes, so src="a.jpg" gives a.jpg.
        	String url = ma.group(2);
        	if(url!=null&&!url.equals("")&&!url.contains("http://")&&!url.contains("https://")&&!url.contains("?mid=")){
        		//排除网络地址和带?mid=的地址
        		urls.add(url);
        	}
        }
        //处理图片背景的解析
         pa = Pattern.compile("background\\s*=\\s*(\"|'|)([^\"']*)(\"|'|)");//匹配background属性
         ma = pa.matcher(content);
        while(ma.find()){
        	// Group 2 is the value without the quotes, as for src.
        	String url = ma.group(2);
        	if(url!=null&&!url.equals("")){
        		urls.add(url);
        	}
        }
        // All src matches come before all background matches, and duplicates are kept.
        return urls;
	}
	
	/**
	 * <p>Title: findStampFileName</p>
	 * <p>Description:</p>
	 * @param dirPath 要寻找的路径
	 * @param prefix 文件名前缀
	 * @return 返回查找的结果
	 */
	public static String findStampFileName(String dirPath,String prefix){
		File dir = new File(dirPath);
		String files[] = dir.list();
		// Because the match uses find(), the prefix may appear anywhere in the name: prefix
		// "stamp" also matches "old_stamp_1". The prefix is not quoted, so any regex characters in
		// it act as regex.
		String regex = prefix+"_.*";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher;

		// File.list() returns null when the path is not a readable directory.
		if(files==null){
			return null;
		}
		// Only the first matching name is returned, in whatever order list() gives.
		for (String fileName : files) {
			matcher = pattern.matcher(fileName);
			if(matcher.find()){
				return fileName;
			}
		}
		return null;
	}
	
	/**
	 * @Title: replaceBlank
	 * @Description: 把字符串中的空格消除
	 * @param str 要替换空格的字符串
	 * @return String
	 */
	public static String replaceBlank(String str) {	
		// All whitespace, including spaces, is removed: "a b\n" becomes "ab".
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}
	
	/**
	 * <p>Title: readInputStream</p>
	 * <p>Description:</p>
	 * @param path
	 */
	private void readInputStream(String path) {

		BufferedReader bufferedReader = null;
		try {
			// Reads the file as UTF-16LE and only logs its first line.
			bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(path),"utf16le"));
			String line = bufferedReader.readLine();
			
			Log.i("info", "line===" + line);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				bufferedReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * @Description: 获取某个目录所在的分区中的可用空间
	 * @param path
	 * @return
	 */
	public static long getAvailableSpace(String path){
		StatFs statFs = new StatFs(path);
		long blocSize = statFs.getBlockSize();
		long availaBlock = statFs.getAvailableBlocks();
		// Multiplies free blocks by block size in long, giving free bytes on the partition that
		// holds the path.
		return availaBlock * blocSize;
	}
	
	/**
	 * The size is in megabytes: 2048 gives "2.00G", 512.5 gives "512.50M" and exactly 1024 stays
	 * "1024.00M". With "#.00", values below 1 have no leading zero, so 0.5 gives ".50M".
	 */
	public static String getSizeStr(float size){
		DecimalFormat df =  new DecimalFormat( "#.00" );
		StringBuffer buffer = new StringBuffer();
		// Zero is written out directly because the pattern would render it as ".00".
		if( size == 0 ){
			buffer.append("0.00M");
		}else if (size > 1024){
			buffer.append(df.format(size/1024));
			buffer.append("G");
		}else {
			buffer.append(df.format(size));
			buffer.append("M");
		}
		return buffer.toString();
	}
	
	/**
	 * Returns true only when some line contains "[usb]" and some line contains "type=sync". They
	 * may be on different lines and in either order.
	 */
	public boolean getStrContent(File file){
		
		int tag = 0;
		int tag2 = 0;
		BufferedReader br = null;
		boolean isSyncUdisk = false;
		int maxLineSize = 10*1024;
		
		try {
			// Uses a 10 KB read buffer and the platform default charset.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)),maxLineSize);
			String strLine = null;
			while ((strLine = br.readLine()) != null) {
				// 遍历每一行，判断是否含有[usb],同时读取type=sync
				if(strLine.contains("[usb]")){
					tag2 = 1;
				}
				if (strLine.contains("type=sync")) {
					tag = 1;
				}

			} 
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				br.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}	
		if(tag2==0||tag==0){
			isSyncUdisk = false;
		}else {
			isSyncUdisk = true;
		}
		return isSyncUdisk;
	}
	
	/**
	 * @Description: 把text的换行符删除
	 * @param text
	 * @return
	 */
	public static String replaceTextBlank(String text) {	
		String dest = "";
		if (text!=null) {
			// Unlike replaceBlank, spaces are kept and only tabs, carriage returns and line feeds
			// are dropped. Null input returns "".
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(text);
			dest = m.replaceAll("");
		}
		return dest;
	}
	

	/**
	 * @Title: 获取磁盘空间
	 * @Description: 获取磁盘空间
	 * @return
	 * DiskInfoEntity -- 返回 
	 */
	
	public static DiskInfoEntity diskSpace(String path){	
		StatFs statFs = new StatFs(path);
		// Counts are held as float so the products below do not overflow int. Each size is then
		// divided by 1024 twice to get megabytes.
		float availaBlock = statFs.getAvailableBlocks();   /*用来计算出文件系统中空闲有多少个blocks*/
		float toTalBlock = statFs.getBlockCount();         /*用来计算出当前文件系统中一共有多少个block*/
		float blocSize = statFs.getBlockSize();         /*用来计算出文件系统中每个block占用的空间大小*/
		float total,avi;
		//总的空间
		if (path.contains(InfoUtil.localMainDir)) {
			// Only the available figure is clamped at zero. Total can go below zero on a partition
			// smaller than levelMem.
			total = blocSize*toTalBlock/1024/1024 - levelMem;
			avi = Math.max(0, blocSize * availaBlock/1024/1024 - levelMem);
		}else {
			total = blocSize*toTalBlock/1024/1024;
			avi = blocSize * availaBlock/1024/1024;
		}

		float used = total - avi;
		// The percentage is truncated: total 1000 and available 250 give used 750 and "75%".
		int percent = (int) (100 *used/total);
		DiskInfoEntity info = new DiskInfoEntity();
		info.path = path;
		info.Available = getSizeStr(avi);
		info.TotalSize = getSizeStr(total);
		info.UsedSize = getSizeStr(used);
		info.UsePrecent = Long.toString(percent)+"%";
		return info;
	}
	
}
