/*
 * Reports the state of task XML files kept in InfoUtil.localXmlTempFileDir. The task-level methods
 * mark a task "3001" when its published copy from XmlFileUtils.getLocalPublishPath exists, and
 * "3002" otherwise. The element-level methods parse every temp XML with
 * FtpDownloadStateParseHandler, which is given the map from XmlFileUtils.readJsFile, and merge the
 * elements it yields for each file. getTotalDownLoadPersent runs that parse only to refresh the
 * handler's static counters. getDeleteSrc and getDownLoadSrc parse one temp XML with their own
 * handler and return what it collected, or null when parsing fails.
 */
package shine.shineplayer.ftpdownload;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import shine.shineplayer.InfoUtil;
import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.XmlFileUtils;

public class FtpInfoUtil {

	/**
	 * Builds one FtpTaskXml for each entry in the temp directory, and returns an empty list when
	 * listFiles gives null because the directory is missing or is not a directory.
	 */
	public ArrayList<FtpTaskXml> getFtpPublicTaskInfo() {
		String ftpTempPath = InfoUtil.localXmlTempFileDir;
		ArrayList<FtpTaskXml> ftpTaskXmls = new ArrayList<FtpTaskXml>();
		File file = new File(ftpTempPath);
		File[] files = file.listFiles();
		if (files == null) {
			return ftpTaskXmls;
		}
		for (int i = 0; i < files.length; i++) {
			XmlFileUtils xmlFileUtils = new XmlFileUtils();
			File file2 = files[i];
			FtpTaskXml ftpTaskXml = new FtpTaskXml();
			String name = file2.getName();
			// The id is the name up to the first ".xml", so "42.xml" gives "42"; for a name
			// without ".xml", indexOf returns -1 and substring throws, which ends the whole call.
			String XmlFileName = name.substring(0, name.indexOf(".xml"));
			ftpTaskXml.id = XmlFileName;
			File xmlPath = xmlFileUtils.getLocalPublishPath(XmlFileName);
			if (xmlPath.exists()) {
				ftpTaskXml.state = "3001";// 成功
			} else {
				ftpTaskXml.state = "3002";// 失败
			}
			ftpTaskXmls.add(ftpTaskXml);
		}
		return ftpTaskXmls;
	}

	/**
	 * Checks a single task by id; when its temp file taskId.xml is absent, the publish path is not
	 * consulted and the returned object keeps FtpTaskXml's default state.
	 */
	public FtpTaskXml getFtpPublicTaskInfo(String taskId) {
		String ftpTempPath = InfoUtil.localXmlTempFileDir + taskId + ".xml";
		FtpTaskXml ftpTaskXml = new FtpTaskXml();
		XmlFileUtils xmlFileUtils = new XmlFileUtils();
		File file = new File(ftpTempPath);
		if (file.exists()) {
			File xmlPath = xmlFileUtils.getLocalPublishPath(taskId);
			if (xmlPath.exists()) {
				ftpTaskXml.state = "3001";// 成功
			} else {
				ftpTaskXml.state = "3002";// 失败
			}
		}
		return ftpTaskXml;
	}

	public String getTotalDownLoadPersent() {
		// Called only so the parse updates the static counters read below; the returned list is
		// discarded.
		getFtpPublicElementInfo();

		GLog.info("FtpDownloadStateParseHandler.completeEleCount:"
				+ FtpDownloadStateParseHandler.completeEleCount);
		GLog.info("FtpDownloadStateParseHandler.totalCount:"
				+ FtpDownloadStateParseHandler.totalCount);

		// With no counted elements, the download is reported as complete.
		if (FtpDownloadStateParseHandler.totalCount > 0) {
			// The 100L makes the product a long, so a large count cannot overflow int; the
			// division truncates, e.g. 7 of 9 gives 700 / 9 = 77, hence "77%".
			return FtpDownloadStateParseHandler.completeEleCount * 100L
					/ FtpDownloadStateParseHandler.totalCount + "%";
		} else {
			return "100%";
		}

	}

	public ArrayList<FtpElementXml> getFtpPublicElementInfo() {
		String ftpTempPath = InfoUtil.localXmlTempFileDir;
		ArrayList<FtpElementXml> ftpEleLists = new ArrayList<FtpElementXml>();
		XmlFileUtils xmlFileUtils = new XmlFileUtils();
		// The map is read once per call and passed to the handler's constructor, so every file
		// parsed below shares it.
		HashMap<String, Long> fileCompleMap = xmlFileUtils.readJsFile();

		SAXParserFactory factory = SAXParserFactory.newInstance();
		FtpDownloadStateParseHandler handler = new FtpDownloadStateParseHandler(
				fileCompleMap);
		// One reader and one handler serve every file in the loop; if creating the reader fails,
		// xmlReader stays null, each parse below throws into the per-file catch, and the result is
		// empty.
		XMLReader xmlReader = null;
		try {
			xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		File file = new File(ftpTempPath);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file2 = files[i];
					if (file2.exists()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file2);
							xmlReader.parse(new InputSource(fis));
							// This file's elements are copied out of the handler right after its
							// parse and before the same handler parses the next file.
							ArrayList<FtpElementXml> tmp = handler
									.getftpEleLists();
							GLog.info("ftpEleLists:" + tmp.size());
							for (FtpElementXml info : tmp) {
								ftpEleLists.add(info);
							}
						} catch (Exception exception) {
							// A file that fails to parse is skipped, and the files already merged
							// are kept.
							GLog.debug("解析异常");
						} finally {
							try {
								// If opening the stream failed, fis is null and this close throws,
								// which the inner catch absorbs.
								fis.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}

		return ftpEleLists;
	}

	/**
	 * Walks the files the same way as getFtpPublicElementInfo, but with a namespace-aware
	 * XmlPullParser that reads each file as UTF-8 while handler.readXml drives the parser instead
	 * of SAX callbacks.
	 */
	public ArrayList<FtpElementXml> getFtpPublicElementInfoByPull() {
		String ftpTempPath = InfoUtil.localXmlTempFileDir;
		ArrayList<FtpElementXml> ftpEleLists = new ArrayList<FtpElementXml>();
		XmlFileUtils xmlFileUtils = new XmlFileUtils();
		HashMap<String, Long> fileCompleMap = xmlFileUtils.readJsFile();
		XmlPullParser parser = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			parser = factory.newPullParser();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		FtpDownloadStateParseHandler handler = new FtpDownloadStateParseHandler(
				fileCompleMap);
		File file = new File(ftpTempPath);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file2 = files[i];
					if (file2.exists()) {
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file2);
							parser.setInput(fis, "UTF8");
							// Advances from START_DOCUMENT to the root start tag, so readXml
							// begins on an element; it throws if anything other than whitespace
							// comes first.
							parser.nextTag();
							handler.readXml(parser);
							fis.close();
							ArrayList<FtpElementXml> tmp = handler
									.getftpEleLists();
							for (FtpElementXml info : tmp) {
								ftpEleLists.add(info);
							}
						} catch (Exception exception) {
							GLog.debug("解析异常:" + file2.getPath());
							exception.printStackTrace();
						} finally {
							try {
								fis.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}
		return ftpEleLists;
	}

	/**
	 * Parses the temp XML for xmlFileName with FtpSrcDeleteParseHandler and returns the list it
	 * collected, or null when the file cannot be opened or parsed.
	 */
	public ArrayList<String> getDeleteSrc(String xmlFileName) {
		XmlFileUtils xmlFileUtils = new XmlFileUtils();
		File xmlpath = xmlFileUtils.getLocalTempPath(xmlFileName);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		FtpSrcDeleteParseHandler handler = new FtpSrcDeleteParseHandler();
		XMLReader xmlReader = null;
		try {
			xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FileInputStream fis = null;
		ArrayList<String> rs = null;
		try {
			fis = new FileInputStream(xmlpath);
			xmlReader.parse(new InputSource(fis));
			rs = handler.getFtpInfo();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return rs;
	}

	/**
	 * Parses the temp XML for xmlFileName with FtpSrcPathParseHandler and returns the FtpInfo it
	 * builds, or null on failure.
	 */
	public FtpInfo getDownLoadSrc(String xmlFileName) {
		XmlFileUtils xmlFileUtils = new XmlFileUtils();
		File xmlpath = xmlFileUtils.getLocalTempPath(xmlFileName);

		SAXParserFactory factory = SAXParserFactory.newInstance();
		FtpSrcPathParseHandler handler = new FtpSrcPathParseHandler();
		XMLReader xmlReader = null;
		try {
			xmlReader = factory.newSAXParser().getXMLReader();
			xmlReader.setContentHandler(handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		FtpInfo rs = null;
		// A missing file is first created empty; an empty document is not well-formed XML, so the
		// parse then throws and the method returns null.
		if (!xmlpath.exists()) {
			try {
				xmlpath.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(xmlpath);
			xmlReader.parse(new InputSource(fis));
			rs = handler.getFtpInfo();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return rs;
	}
}
