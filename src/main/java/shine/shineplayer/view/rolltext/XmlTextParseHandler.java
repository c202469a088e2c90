/*
 * SAX handler that builds a TextTaskXml from the attributes of a message element; if several
 * message elements appear, the last one wins.
 */
package shine.shineplayer.view.rolltext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import shine.shineplayer.log.GLog;
import shine.shineplayer.xml.TextTaskXml;

public class XmlTextParseHandler extends DefaultHandler2{
	private TextTaskXml textTaskXml;
	
	public TextTaskXml getTextXml(){
		return textTaskXml;
	}
	
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		GLog.info("startElement:" + uri + "==localName:" + localName + "===qName:" + name);
		if(localName.equals("message")){
			textTaskXml=new TextTaskXml();
			// id, size, left, right and speed must be present and numeric; otherwise parsing
			// throws and the parse is abandoned.
			textTaskXml.id=Integer.parseInt(attributes.getValue("id"));
			textTaskXml.content=attributes.getValue("content");
			textTaskXml.lastlogin=attributes.getValue("lastlogin");
			textTaskXml.font=attributes.getValue("font");
			textTaskXml.size=Integer.parseInt(attributes.getValue("size"));
			textTaskXml.left=Integer.parseInt(attributes.getValue("left"));
			textTaskXml.right=Integer.parseInt(attributes.getValue("right"));
			// A '#' is prepended so the value can go to Color.parseColor; e.g. FF0000 becomes
			// #FF0000.
			textTaskXml.hexcolor=new StringBuffer("#").append(attributes.getValue("hexcolor")).toString();
			textTaskXml.hexbackground=new StringBuffer("#").append(attributes.getValue("hexbackground")).toString();
			textTaskXml.sendDate=attributes.getValue("sendDate");
			textTaskXml.sendTime=attributes.getValue("sendTime");
			textTaskXml.endDate=attributes.getValue("endDate");
			textTaskXml.endTime=attributes.getValue("endTime");
			textTaskXml.speed=Float.parseFloat(attributes.getValue("speed"));
			
			String taskType=attributes.getValue("tasktype");
			// tasktype is optional; when it is missing or empty, taskType keeps its default, and
			// TextPlayerThread keeps only tasks whose taskType is 0.
			if (taskType != null && !"".equals(taskType)) {
				textTaskXml.taskType=Integer.parseInt(taskType);
			}
		}
	}
}
