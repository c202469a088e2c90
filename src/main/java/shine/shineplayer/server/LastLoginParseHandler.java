/*
 * SAX handler that turns a task element's lastlogin and tasktype attributes into a TaskUpdateInfo;
 * read it with getLastLogin once parsing ends.
 */
package shine.shineplayer.server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * sax解析上次登录时间的xml类,获取上次登录的时间和任务类型
 */
public class LastLoginParseHandler extends DefaultHandler2 {
	private TaskUpdateInfo info;

	public TaskUpdateInfo getLastLogin() {
		return info;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Each task element replaces info, so only the last one is kept, and getLastLogin returns
		// null if none was seen.
		if (localName.equals("task")) {
			info = new TaskUpdateInfo();
			
			String lastlogin = attributes.getValue("lastlogin");
			// A missing or empty lastlogin becomes "0"; a missing tasktype leaves type unset, and
			// a non-numeric one makes parseInt throw.
			if (lastlogin != null && !"".equals(lastlogin)) {
				info.lastLogin = lastlogin;
			} else {
				info.lastLogin = "0";
			}
			String type = attributes.getValue("tasktype");
			if (type != null && !"".equals(type)) {
				info.type = Integer.parseInt(type);
			}
		} 

	}

}
