/*
 * Hands the whole parse to ManageInfoParser and returns only its roll_height field; XML and I/O
 * errors from that parser reach the caller unchanged.
 */
package shine.shineplayer.view.rolltext;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import shine.shineplayer.phpsync.ControlXml;
import shine.shineplayer.phpsync.ManageInfoParser;

/**
 * 从管理信息文件读取滚动字幕高度（roll_height），没有时返回null
 */
public class TextHeightParser {

	public String parserLocalFile(File file) throws XmlPullParserException, IOException {
		ControlXml controlXml = new ManageInfoParser().parserLocalFile(file);
		return controlXml == null ? null : controlXml.roll_height;
	}
}
