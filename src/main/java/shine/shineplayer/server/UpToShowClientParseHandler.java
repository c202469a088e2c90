/*
 * A SAX handler that turns a task or message element into a SyncInfoXml holding the id, type code,
 * lastlogin and type attribute. Task elements also carry the download start and stop times. A
 * later matching element replaces the earlier result, and getSyncInfoXml returns null if none
 * appears.
 */
package shine.shineplayer.server;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class UpToShowClientParseHandler extends DefaultHandler2 {
    private SyncInfoXml syncInfoXml;

    public UpToShowClientParseHandler() {
    }

    public SyncInfoXml getSyncInfoXml() {
        return syncInfoXml;
    }
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		if (localName.equals("task")) {
			syncInfoXml=new SyncInfoXml();
			// A missing or non-numeric id makes parseInt throw, which aborts the parse.
			int  id=Integer.parseInt(attributes.getValue("id"));
			syncInfoXml.playId=id;
			syncInfoXml.type = SyncInfoXml.TYPE_TASK;
			String lastLogin=attributes.getValue("lastlogin");
			if (lastLogin != null && !"".equals(lastLogin)) {
				syncInfoXml.lastlogin = lastLogin;
			}else {
				// An absent or empty lastlogin becomes "0".
				syncInfoXml.lastlogin="0";//默认是0 
			}

			String pramType=attributes.getValue("type");
			syncInfoXml.paramType=pramType;
			syncInfoXml.dlStartDateAndTime=attributes.getValue("dl_starttime");//用于解析出开始下载时间
			syncInfoXml.dlStopDateAndTime= attributes.getValue("dl_stoptime");
		}else if (localName.equals("message")) {
			syncInfoXml = new SyncInfoXml();
			// Message elements leave the download times null.
			syncInfoXml.type = SyncInfoXml.TYPE_MESSAGE;
			syncInfoXml.playId = Integer.parseInt(attributes.getValue("id"));
			String lastLogin = attributes.getValue("lastlogin");
			if (lastLogin != null && !"".equals(lastLogin)) {
				syncInfoXml.lastlogin = lastLogin;
			} else {
				syncInfoXml.lastlogin = "0";//默认是0
			}
			String pramType = attributes.getValue("type");
			syncInfoXml.paramType = pramType;
			
		}
	}
	
}
