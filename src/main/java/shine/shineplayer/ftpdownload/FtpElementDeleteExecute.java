/*
 * Deletes downloaded files under each USB root that no pending or active task XML still
 * references. doDeleteMethod first collects the sources to keep from every XML in the temp and
 * active directories. With a non-empty keep list, it walks each root with doEleSrcDelete and then
 * prunes empty directories. With an empty list, it wipes the root entirely except for two log
 * files. Files are matched by their path relative to the root.
 */
package shine.shineplayer.ftpdownload;

import java.io.File;
import java.util.ArrayList;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.usb.UsbPathGetter;

public class FtpElementDeleteExecute {

	/**
	 * Deletes every file except logs.txt and logs_old.txt under boot/data, and empties each
	 * subdirectory before deleting it. A directory that still holds a log file fails to delete and
	 * stays.
	 */
	private void deleteAllElementSrc(File file){
		File[] fps = file.listFiles();
		if(fps != null && fps.length > 0){
			for (int i = 0; i < fps.length; i++) {
				if(fps[i].isFile() && !fps[i].getPath().contains(InfoUtil.localMainDir+"boot/data/logs.txt") && !fps[i].getPath().contains(InfoUtil.localMainDir+"boot/data/logs_old.txt")){
					fps[i].delete();
				} else {
					if(fps[i].isDirectory()){
						deleteAllElementSrc(fps[i]);
						fps[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Works bottom-up, so directories emptied by the recursion are removed in the same pass.
	 * boot/data and boot/data/html are kept even when empty.
	 */
	private void deleteEmptyDir(File file){
		if(file.isDirectory()){
			File[] fps = file.listFiles();
			if(fps != null && fps.length > 0){
				for (int i = 0; i < fps.length; i++) {
					File f = fps[i];
					if(f.isDirectory()){
						deleteEmptyDir(f);
					}
					// listFiles is non-null only for directories, so plain files never reach the
					// emptiness check.
					if(f != null && f.listFiles() != null){
						if(f.isDirectory() && f.listFiles().length <= 0){
							if(!f.getAbsolutePath().equals(InfoUtil.localMainDir+"boot/data/html")
									&& !f.getAbsolutePath().equals(InfoUtil.localMainDir+"boot/data")){
								f.delete();
							}
						}
					}
				}
			}
			if(file != null && file.isDirectory() && file.listFiles() != null){
				if(file.listFiles().length == 0){
					if(!file.getAbsolutePath().equals(InfoUtil.localMainDir+"boot/data/html")
							&& !file.getAbsolutePath().equals(InfoUtil.localMainDir+"boot/data")){
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * 清除不需要的元素
	 */
	public void doDeleteMethod(){
		ArrayList<String> allSrcs = new ArrayList<String>();
		ArrayList<String> needtoKeepEle = getNeedtoKeepElement();//当前xml预发布的内容暂时不删除
		if(needtoKeepEle != null && needtoKeepEle.size() > 0){
			allSrcs.addAll(needtoKeepEle);
		}

		//开始删除不需要的元素
		for (String mainDir : UsbPathGetter.getWholePaths()) {
			File file = new File(mainDir);
			// An empty keep list means nothing is referenced, so the whole root is wiped.
			if(allSrcs.size() > 0){
				File[] rootEntries = file.listFiles();
				if(rootEntries == null || rootEntries.length == 0) {//父目录没有任何下载文件
					// An empty root is skipped and the remaining roots are still cleaned.
					continue;
				}

				for (File mp : rootEntries) {
					doEleSrcDelete(mainDir,mp,allSrcs);
				}
				if(file.exists()){
					deleteEmptyDir(file);
				}
			} else {
				deleteAllElementSrc(file);
			}
		}
	}

	/**
	 * 删除内容切换不需要的元素文件
	 * @param dir 从起始目录开始删除
	 * @param currentXmlAllSrc 需要保留的元素
	 */
	private void doEleSrcDelete(String mainDir,File dir,ArrayList<String> currentXmlAllSrc){
		File[] fps = dir.listFiles();
		if(fps == null || fps.length == 0){
			return;
		}

		for (int i = 0; i < fps.length; i++) {
			File f = fps[i];
			if(f.isFile()) {
				String absolutePath = f.getAbsolutePath();
				// A partial download is matched under its final name, so a kept source's .temp
				// file survives.
				if(absolutePath.endsWith(".temp")) {  //例如：30107.mp4.temp;
					absolutePath = absolutePath.substring(0, absolutePath.lastIndexOf(".temp"));
				}
				// Strips the root prefix, matching how addFtpEleToList builds mainDir+src. For
				// example, root /mnt/u and file /mnt/u/v/a.mp4 give /v/a.mp4.
				String relativePath = absolutePath.substring(mainDir.length());
				// Besides referenced sources, weather and VOD index files and anything in the VOD
				// element or video meeting directories are always kept.
				if(!currentXmlAllSrc.contains(relativePath)
						&& !relativePath.contains("vodelement.xml")
						&& !relativePath.contains("weather.txt")
						&& !absolutePath.contains(InfoUtil.localVodEleDir)
						&& !absolutePath.contains(InfoUtil.videoMeetingDir) ) {//视频会议的keep
					
					boolean del = f.delete();
					GLog.info("删除无用元素："+f.getAbsolutePath()+",del:"+del);
				}
			}else if(f.isDirectory()){
				String dirF = f.getAbsolutePath();
				GLog.info("dirF:"+dirF);
				// The two VOD keep directories and video meeting directories are never descended
				// into, so their contents stay.
				if(dirF.equals(InfoUtil.vodKeepDir0) || dirF.equals(InfoUtil.vodKeepDir1) || dirF.contains(InfoUtil.videoMeetingDir)) {
					continue;
				}
				doEleSrcDelete(mainDir,f,currentXmlAllSrc);//递归删除文件
			}
		}
	}

	/**
	 * 获取正在播放的xml与所有预发布xml的元素
	 *
	 * @return
	 */
	private ArrayList<String> getNeedtoKeepElement(){
		File[] tempXmls = new File(InfoUtil.localXmlTempFileDir).listFiles();
		ArrayList<String> lsSrcs = new ArrayList<String>();//所有预发布提取元素
		if(tempXmls != null && tempXmls.length > 0){//预发布xml
			FtpInfoUtil fiu = new FtpInfoUtil();
			for (File f : tempXmls) {
				String name = f.getName();
				// Every file in this directory must have .xml in its name. Otherwise lastIndexOf
				// returns -1 and substring throws.
				name = name.substring(0, name.lastIndexOf(".xml"));
				ArrayList<String> lsn = fiu.getDeleteSrc(name);
				if(lsn != null && lsn.size() >0){
					lsSrcs.addAll(lsn);
				}
			}
		}
		// Sources of the XMLs now playing are added too, so duplicates across both lists are
		// harmless for contains checks.
		File[] activeXmls = new File(InfoUtil.localActiveXmlFileDir).listFiles();//正在播放xml列表
		if(activeXmls != null && activeXmls.length > 0){
			FtpInfoUtil fiu = new FtpInfoUtil();
			for (File f : activeXmls) {
				String name = f.getName();
				name = name.substring(0, name.lastIndexOf(".xml"));
				ArrayList<String> lsn = fiu.getDeleteSrc(name);
				if(lsn != null && lsn.size() >0){
					lsSrcs.addAll(lsn);
				}
			}
		}
		return lsSrcs;
	}
}
