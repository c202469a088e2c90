/*
 * Builds a list of FtpElementXml records, one for each media source named in a task XML, each
 * tagged with a download state read from local files. Parsing can be driven either by SAX
 * callbacks through startElement or by a pull parser through readXml, which descends shine, tasks,
 * task, template, then region and element. Both paths pass sources to addEleToLists or
 * addFtpEleToList. Those look for the finished file under each USB root, fall back to a partial
 * .temp file to compute a percentage from remoteSizeMaps, and append the record. The static
 * counters are shared by every instance and reset by the constructor, so one parse should run at a
 * time.
 */
package shine.shineplayer.ftpdownload;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.log.GLog;
import shine.shineplayer.usb.UsbPathGetter;
import shine.shineplayer.web.HtmlFileUtils;
import shine.shineplayer.xml.TaskXml;

/**
 * 解析任务xml，统计各元素的下载状态
 */
public class FtpDownloadStateParseHandler extends DefaultHandler2{
	/**
	 * Created only when a tasks start tag is reached, so getftpEleLists returns null until then,
	 * and any add before that point has no list to go into.
	 */
	private ArrayList<FtpElementXml> ftpEleLists;//xml中所有元素 list
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Maps each source path to its remote byte size. It is read only to turn a partial .temp file
	 * into a percentage.
	 */
	private HashMap<String, Long> remoteSizeMaps;
	/**
	 * Id of the task currently being read. Every record added is stamped with it until the next
	 * task start tag replaces it.
	 */
	String taskId = null;
	/**
	 * Static, so the count is shared across instances. It counts every record that reaches the
	 * file check, and completeEleCount counts those whose finished file was found.
	 */
	static long totalCount = 0;
	static long completeEleCount = 0;
	
	public FtpDownloadStateParseHandler(HashMap<String, Long> remoteSizeMaps){
		totalCount = 0;//重置下载数
		completeEleCount = 0;//重置下载数
		this.remoteSizeMaps = remoteSizeMaps;
	}

	public ArrayList<FtpElementXml> getftpEleLists() {
		return ftpEleLists;
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// The SAX path adds the template background before the logo, while readTemplate adds the
		// logo first, so record order depends on which entry point is used.
		if(localName.equals("tasks")) {
			ftpEleLists = new ArrayList<FtpElementXml>();
		} else if(localName.equals("task")){
			taskId = attributes.getValue("id");
		} else if(localName.equals("template")){
			String src = attributes.getValue("background");
			addFtpEleToList(taskId,src,null);
			// 模板logo
			String logoUrl = attributes.getValue("logo_image");
			if (logoUrl!=null&&!"".equals(logoUrl)) {
				addFtpEleToList(taskId, logoUrl, null);
			}
		} else if(localName.equals("element")){
			String src = attributes.getValue("src");
			String type = attributes.getValue("type");
			addEleToLists(taskId, src, type);
		} else if(localName.equals("downloader")){
			String src = attributes.getValue("src");
			addFtpEleToList(taskId,src,null);
		}
	}
	
	@SuppressWarnings("static-access")
	public TaskXml readXml(XmlPullParser parser) throws XmlPullParserException,IOException {
		// The root must be shine and each child of it must be tasks, or require throws. Results
		// are read afterwards through getftpEleLists, not from the return value.
		parser.require(parser.START_TAG, null, "shine");
		while (parser.next() != parser.END_TAG) {
			if (parser.getEventType() != parser.START_TAG) {
				continue;
			}
			
			parser.require(parser.START_TAG, null, "tasks");
			// A fresh list for each tasks element, so a later tasks element drops the records
			// gathered for an earlier one.
			ftpEleLists = new ArrayList<FtpElementXml>();
			while (parser.next() != parser.END_TAG) {
				if (parser.getEventType() != parser.START_TAG) {
					continue;
				}
				if(parser.getName().equals("task")) {
					readTask(parser);
				} else {
					skip(parser);
				}
			}
		}
		return null;
	}
	
	/**
	 * Consumes the whole subtree of the current start tag and stops on its matching end tag. For
	 * <a><b/></a>: a gives depth 1, b start gives 2, b end gives 1, a end gives 0.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {  
		if(parser.getEventType() != XmlPullParser.START_TAG){  
			throw new IllegalStateException();  
		}
		int depth = 1;  
		while(depth != 0){  
			switch (parser.next()) {  
			case XmlPullParser.END_TAG:  
				depth--;  
				break;  
			case XmlPullParser.START_TAG:  
				depth++;  
				break;  
			}  
		}  
	}  
	
	@SuppressWarnings("static-access")
	private void readTask(XmlPullParser parser) throws XmlPullParserException, IOException{
		parser.require(parser.START_TAG,null,"task");
		// Set before the children are read, so every nested template, downloader and element
		// record carries this task's id.
		taskId = parser.getAttributeValue(null, "id");
		while (parser.next() != parser.END_TAG) {
			if (parser.getEventType() != parser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("template")){
				readTemplate(parser);
			} else {
				skip(parser);
			}
		}
	}
	
	@SuppressWarnings("static-access")
	private void readTemplate(XmlPullParser parser) throws XmlPullParserException, IOException{
		parser.require(parser.START_TAG,null,"template");
		String logoURL = parser.getAttributeValue(null, "logo_image");
		if(logoURL != null && !logoURL.equals("")){
			addFtpEleToList(taskId, logoURL, null);
		}
		String src = parser.getAttributeValue(null, "background");
		// A missing background reaches addFtpEleToList as null and is dropped there without being
		// counted.
		addFtpEleToList(taskId, src, null);
		while (parser.next() != parser.END_TAG) {
			if (parser.getEventType() != parser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("region")){
				readRegion(parser);
			} else if(name.equals("downloader")) {
				parser.require(parser.START_TAG, null, "downloader");
				String downloaderSrc = parser.getAttributeValue(null, "src");
				addFtpEleToList(taskId, downloaderSrc, null);
				// Skipping to the downloader's end tag lets the loop resume at the next sibling.
				skip(parser);
			} else {
				skip(parser);
			}
		}
	}
	
	@SuppressWarnings("static-access")
	private void ReadT(XmlPullParser parser)throws IOException, XmlPullParserException {
		String name = parser.getName();
		if(name.equals("template")) {
			parser.require(parser.START_TAG, null, "template");
			// 根据任务模板去下载背景
			String src = parser.getAttributeValue(null, "background");
			addFtpEleToList(taskId, src, null);
			String logoUrl = parser.getAttributeValue(null, "logo_image");
			if(logoUrl != null && !"".equals(logoUrl)){
				addFtpEleToList(taskId, logoUrl, null);
			}
			while(parser.nextTag() != parser.END_TAG){
				// Stops the loop if the document ends before the template's end tag.
				if(parser.getEventType() == parser.END_DOCUMENT) break;
				if(parser.getEventType() != parser.START_TAG){
					continue;
				}
				readR(parser);
			}
		} else if(name.equals("downloader")) {
			parser.require(parser.START_TAG, null, "downloader");
			String downloaderSrc = parser.getAttributeValue(null, "src");
			addFtpEleToList(taskId, downloaderSrc, null);
		} else if(name.endsWith("element")){
			parser.require(parser.START_TAG,null,"element");
			String ElementSrc = parser.getAttributeValue(null, "src");
			String ElementType = parser.getAttributeValue(null, "type");
			addEleToLists(taskId, ElementSrc, ElementType);
		}
	}
	
	@SuppressWarnings("static-access")
	private void readRegion(XmlPullParser parser) throws XmlPullParserException, IOException{
		parser.require(parser.START_TAG,null,"region");
		// Any failure inside a region is printed and then passed on to the caller.
		try {
			while (parser.next() != parser.END_TAG) {
				if (parser.getEventType() != parser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("element")){
					readElement(parser);
				} else {
					skip(parser);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	@SuppressWarnings("static-access")
	private void readElement(XmlPullParser parser) throws XmlPullParserException, IOException{
		parser.require(parser.START_TAG,null,"element");
		String src = parser.getAttributeValue(null, "src");
		String type = parser.getAttributeValue(null, "type");
		addEleToLists(taskId, src, type);
		// Moves the parser to the element's end tag when the element is empty, so readRegion's
		// next() continues with the following sibling.
		parser.nextTag();
	}
	
	@SuppressWarnings("static-access")
	private void readR(XmlPullParser parser) throws IOException, XmlPullParserException {
		String name = parser.getName();
		GLog.info("Rname:"+name);
		if(name.equals("region")) {
			parser.require(parser.START_TAG, null, "region");
			while(parser.nextTag() != parser.END_TAG){
				if(parser.getEventType() != parser.START_TAG){
					continue;
				}
				String rname = parser.getName();
				if(rname.equals("element")) {
					GLog.info("21");
					parser.require(parser.START_TAG, null, "element");
					String ElementSrc = parser.getAttributeValue(null, "src");
					String ElementType = parser.getAttributeValue(null, "type");
					addEleToLists(taskId, ElementSrc, ElementType);
				}
			}
			
		}else if(name.endsWith("element")){
			parser.require(parser.START_TAG,null,"element");
			String ElementSrc = parser.getAttributeValue(null, "src");
			String ElementType = parser.getAttributeValue(null, "type");
			addEleToLists(taskId, ElementSrc, ElementType);
		}
	}
	
	private void addEleToLists(String taskId,String src,String type) {
		// type and src must be non-null here. Type 60 without an .html or .htm ending becomes
		// state 10, type 30 becomes 11 and type 31 becomes 12. These records skip the file lookup
		// and both counters. Every other type goes through addFtpEleToList.
		if (type.equals("60") && !src.endsWith(".html") && !src.endsWith(".htm")) {
			addHEleToList(taskId, src, "10");
			return;
		} else if (type.equals("30")) {
			addHEleToList(taskId, src, "11");
			return;
		} else if (type.equals("31")) {
			addHEleToList(taskId, src, "12");
			return;
		}
		addFtpEleToList(taskId, src, type);
	}

	@SuppressWarnings("unused")
	private void addEleToLists(String taskId,String src,String type,String regionWidth,String regionHeight) {
		FtpElementXml ftpEleXml = new FtpElementXml();//元素列表
		ftpEleXml.url = src;
		ftpEleXml.id = taskId;
		ftpEleXml.type = type;
		ftpEleXml.regionHeight = regionHeight;
		ftpEleXml.regionWidth = regionWidth;
		ftpEleLists.add(ftpEleXml);
	}

	/**
	 * Stores the given state with an empty date and size and no downPrecent.
	 */
	private void addHEleToList(String taskId,String src, String state){
		FtpElementXml ftpEleXml = new FtpElementXml();//元素列表
		ftpEleXml.url = src;
		ftpEleXml.id = taskId;
		ftpEleXml.name = "";
		ftpEleXml.state = state;
		ftpEleXml.lastDate = "";
		ftpEleXml.size = "";
		ftpEleLists.add(ftpEleXml);
	}
	
	/**
	 * 按本地文件情况记录元素的下载状态并加入列表
	 * @param type 类型：60为html文件
	 */
	private void addFtpEleToList(String taskId,String src,String type) {
		// Set on each call before any date is formatted, so lastDate is always given in GMT+08:00.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		// A null or empty source adds no record and is not counted.
		if (src == null || src.equals("")) {
			return;
		}
		FtpElementXml ftpEleXml = new FtpElementXml();//元素列表
		ftpEleXml.url = src;
		ftpEleXml.id = taskId;
		ftpEleXml.name = "";
		
		File fp = null, fp1 = null;
		boolean flag = false, flag1 = false;
		// Roots are checked in order, and the first root holding the finished file wins. A .temp
		// file is remembered from the last root where one exists and the finished file is missing.
		for (String mainDir : UsbPathGetter.getWholePaths()) {
			String path = mainDir+src;
			// The path is cut at its last '-'. For example, root+"/x/weather-12" is checked as
			// root+"/x/weather.txt", and a vodelement- source maps to the matching .xml the same
			// way.
			if (path.contains("vodelement-")) {
				path = path.substring(0, path.lastIndexOf("-"))+".xml";
			} else if(path.contains("weather-")) {
				path = path.substring(0, path.lastIndexOf("-"))+".txt";
			} else if (path.contains("vodtheme")) {
				// Any vodtheme source is checked as the one fixed zip under the current root.
				path = mainDir+"/vod/using/vodtheme.zip";
			}
			fp = new File(path);
			flag = fp.exists();
			if(flag){
				break;
			}
			String path1 = path+".temp";
			File tmpFile = new File(path1);
			boolean tmpExists = tmpFile.exists();
			if(tmpExists){
				flag1 = tmpExists;
				fp1 = tmpFile;
			}
		}
			
		if(type != null && type.equals("60")){
			// For HTML elements, the local copy from HtmlFileUtils replaces whatever the USB
			// search found.
			fp = HtmlFileUtils.getInstance().getLocalHtmlFile(src);
			flag = fp.exists();
		}
		// Type 60 sources that are not HTML add nothing and are not counted.
		if("60".equals(type) &&!src.endsWith(".html")&&!src.endsWith(".htm")){
			return;
		}else{
			totalCount ++;
			GLog.info("totalSrc:"+src+"=="+totalCount);
			// Finished file: state 1 at 100 percent, with the file's modified time and length.
			if (flag) {
				completeEleCount ++;
				GLog.info("completeEleSrc:"+src+"=="+completeEleCount);
				ftpEleXml.state = "1";
				ftpEleXml.downPrecent = "100";
				Date d = new Date(fp.lastModified());
				ftpEleXml.lastDate = sdf.format(d);
				ftpEleXml.size = Long.toString(fp.length());
			} else {
				if(flag1){
					long localFileSize = fp1.length();//本地文件大小
					// src must be a key in remoteSizeMaps whenever a .temp file exists, because
					// the value is unboxed to a long.
					final long remoteFileSize = remoteSizeMaps.get(src);
					int precent = 0;//下载百分比
					if(remoteFileSize != 0L){
						// For example, a 500-byte .temp against 2000 remote bytes gives 50000/2000
						// = 25. A remote size of 0 leaves 0, and results of 100 or more are capped
						// at 99 because the file is not yet final.
						precent = Math.round((float) (localFileSize*100L)/remoteFileSize);
						if(precent >= 100) {//未下载完成时进度最多为99
							precent = 99;
						}
					}
					// An in-progress download also reports state 1. It is told apart from a
					// finished one by a percentage below 100.
					ftpEleXml.state = "1";//正在下载
					Date d1 = new Date(fp1.lastModified());
					ftpEleXml.lastDate = sdf.format(d1);
					ftpEleXml.size = Long.toString(fp1.length());
					ftpEleXml.downPrecent = String.valueOf(precent);
				}else {
					// Neither a finished file nor a .temp file was found: state 0 with empty date
					// and size.
					ftpEleXml.state = "0";
					ftpEleXml.lastDate = "";
					ftpEleXml.size ="";
					ftpEleXml.downPrecent = "0";
				}
			}
			ftpEleLists.add(ftpEleXml);
		}
	}
}
