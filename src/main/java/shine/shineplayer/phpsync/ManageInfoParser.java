/*
 * Parses control XML shaped as <shine><controls><common>…</common></controls></shine> into a
 * ControlXml, from either a string or a file. Both entry points build a namespace-aware pull
 * parser, move to the root tag and hand off to readXml. readXml walks down to each common element,
 * and readTask maps its children onto ControlXml fields. readSegment turns the segment children of
 * the four list elements into SegmentXml objects. Any element not recognised at the controls or
 * common level is passed over with skip.
 */
package shine.shineplayer.phpsync;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ManageInfoParser {
	
	public ControlXml parserString(String testXml) throws XmlPullParserException, IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(testXml.getBytes());  
        parser.setInput(inputStream, "utf-8");  
        // Moves past the XML declaration and whitespace to the root start tag, which readXml's
        // require call expects.
        parser.nextTag();
        ControlXml managerInfoList = readXml(parser);
        inputStream.close();
        return managerInfoList;
	}

	public ControlXml parserLocalFile(File file) throws XmlPullParserException, IOException {
		 InputStream in = new FileInputStream(file);  
		 try {
	     
		 XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
         XmlPullParser parser = factory.newPullParser();
         parser.setInput(in, "UTF8");  
         parser.nextTag();
         ControlXml managerInfoList = readXml(parser);
         return managerInfoList;
		 } finally {
         // Runs even when parsing throws, so the file stream is closed in every case.
         in.close(); 
		 }
	}
    
    /**
     * Every child of shine must be controls and the root must be shine, otherwise require throws
     * XmlPullParserException. Each common found replaces the previous result, so the last one
     * wins.
     */
    private ControlXml readXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        ControlXml controlXml = null;
        parser.require(XmlPullParser.START_TAG, null, "shine");
        while (parser.next() != XmlPullParser.END_TAG) {  
        	
            if (parser.getEventType() != XmlPullParser.START_TAG) {  
                continue;  
            }  
            parser.require(XmlPullParser.START_TAG, null, "controls");
			while (parser.next() != XmlPullParser.END_TAG) {  
			    
			    if (parser.getEventType() != XmlPullParser.START_TAG) {  
			        continue;  
			    }  
			    String name = parser.getName();
			    if (name.equals("common")) {
			    	controlXml = readTask(parser);
			    } else {
			        skip(parser);
			    }
			}
        }
        // Null when no common element was found.
        return controlXml;
    }
    
    private ControlXml readTask(XmlPullParser parser) throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, null, "common");
    	ControlXml controlXml = new ControlXml();
        // Ends at </common>. Each nextText call below leaves the parser on the child's end tag, so
        // the next next() steps to the following sibling.
        while (parser.next() != XmlPullParser.END_TAG) {  
		    if (parser.getEventType() != XmlPullParser.START_TAG) {  
		        continue;  
		    }  
		    String name = parser.getName();
		    if (name.equals("TerminalType")) {
		    	parser.require(XmlPullParser.START_TAG, null, "TerminalType");
		    	
		        Object obj = parser.nextText();
		        controlXml.terminaltype = (String) obj;
		        
		    } else if (name.equals("qtWebDemoanVertcialShow")) {
		    	parser.require(XmlPullParser.START_TAG, null, "qtWebDemoanVertcialShow");
		    	
		    	// Attributes are only readable while positioned on the start tag, so the timestamp
		    	// is taken before nextText moves to the end tag.
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.qtWebDemoanVTimestamp = (String)attValueObj;
		    	
		    	Object obj = parser.nextText();
		        controlXml.qtWebDemoanVertcialShow = (String) obj;
		       
		    } else if (name.equals("roll_height")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.roll_heightTimestamp = (String)attValueObj;
		    	
		    	Object obj = parser.nextText();
		    	controlXml.roll_height = (String) obj;
		    	
		    } else if (name.equals("manualVol")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.manualVolTimestamp = (String)attValueObj;
		    	
		    	Object obj = parser.nextText();
		    	controlXml.manualVol = (String) obj;
		    	
		    } else if (name.equals("systemvolume")) {
                Object attValueObj = parser.getAttributeValue(null, "timestamp");
                controlXml.systemvolumeTimestamp = (String)attValueObj;
                
                Object obj = parser.nextText();
                controlXml.systemvolume = (String) obj;
                
            } 
            else if (name.equals("Keymd5")) {
                Object attValueObj = parser.getAttributeValue(null, "timestamp");
                controlXml.Keymd5Timestamp = (String)attValueObj;
                
                Object obj = parser.nextText();
                controlXml.Keymd5 = (String) obj;
                
            } else if (name.equals("Volume_controls")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.volumeControlTimestamp = (String)attValueObj;
		    	// A fresh list is created only when the element is present, so the timestamp and
		    	// the list are set together.
		    	controlXml.volumeControlLists = new ArrayList<SegmentXml>();
		    	readSegment("Volume_controls", parser, controlXml.volumeControlLists);
		    	
		    } else if (name.equals("c2_controls")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.c2ControlTimestamp = (String)attValueObj;
		    	controlXml.c2ControlLists = new ArrayList<SegmentXml>();
		    	readSegment("c2_controls", parser, controlXml.c2ControlLists);
		    	
		    } else if (name.equals("screen_controls")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.screenControlTimestamp = (String)attValueObj;
		    	controlXml.screenControlLists = new ArrayList<SegmentXml>();
		    	readSegment("screen_controls", parser, controlXml.screenControlLists);

		    } else if (name.equals("ftp_controls")) {
		    	Object attValueObj = parser.getAttributeValue(null, "timestamp");
		    	controlXml.ftpControlTimestamp = (String)attValueObj;
		    	controlXml.ftpControlLists = new ArrayList<SegmentXml>();
		    	readSegment("ftp_controls", parser, controlXml.ftpControlLists);
		    	
		    } else {
		        skip(parser);
		    }
		}
        return controlXml;
    }
    
    /**
     * Fills the given list in place. Every child of the upLabelStr element must be a segment,
     * otherwise require throws.
     */
    private void readSegment(String upLabelStr, XmlPullParser parser, ArrayList<SegmentXml> volumeControlLists) throws XmlPullParserException, IOException {
    	parser.require(XmlPullParser.START_TAG, null, upLabelStr);
    	while (parser.next() != XmlPullParser.END_TAG) {  
		    if (parser.getEventType() != XmlPullParser.START_TAG) {  
		        continue;  
		    }  
		    parser.require(XmlPullParser.START_TAG, null, "segment");
		    
		    // Any attribute missing from the segment is stored as null.
		    Object openTime = parser.getAttributeValue(null, "open_time");
		    Object closeTime = parser.getAttributeValue(null, "close_time");
		    Object startDate = parser.getAttributeValue(null, "start_date");
		    Object stopDate = parser.getAttributeValue(null, "stop_date");
		    
		    SegmentXml sm = new SegmentXml();
		    sm.openTime = (String)openTime;
		    sm.closeTime = (String)closeTime;
		    sm.startDate = (String)startDate;
		    sm.stopDate = (String)stopDate;
		    
		    Object day = parser.getAttributeValue(null, "day");
		    sm.day = (String)day;
		    
		    Object volume = parser.getAttributeValue(null, "volume");
		    sm.volume = (String)volume;
			volumeControlLists.add(sm);
			
			// Moves to the segment's end tag. A segment therefore must be empty or hold only
			// whitespace, or nextTag throws.
			parser.nextTag();
		}
    }
    
    /**
     * Consumes a whole element, including nested ones, and leaves the parser on its end tag. For
     * <a><b/></a> depth goes 1, then 2 at <b>, 1 at </b> and 0 at </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {  
        if (parser.getEventType() != XmlPullParser.START_TAG) {  
            throw new IllegalStateException();  
        }  
        int depth = 1;  
        while (depth != 0) {  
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
}
