/*
 * A SAX handler that reads the lastlogin and tasktype attributes of a message element into a
 * TextUpdateInfo, which getLastLogin returns. The result stays null if no message element appears.
 */
package shine.shineplayer.server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class TextLastLoginParseHandler extends DefaultHandler2 {
	private TextUpdateInfo info;
	public TextLastLoginParseHandler() {
    }

    public TextUpdateInfo getLastLogin() {
        return info;
    }
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equals("message")) {
			// Each message element replaces the earlier result, so the last one in the document
			// wins.
			info=new TextUpdateInfo();
			String lastLogin=attributes.getValue("lastlogin");
			if (lastLogin != null && !"".equals(lastLogin)) {
				info.lastLogin = lastLogin;
			}else {
				info.lastLogin="0";//默认是0 
			}
			String type =attributes.getValue("tasktype");
			if (type != null && !"".equals(type)) {
				info.type = Integer.parseInt(type);
			}
		}
	}
	
	

}
