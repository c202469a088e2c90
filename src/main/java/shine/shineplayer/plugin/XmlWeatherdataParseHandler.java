/*
 * Builds a list of maps from a weather XML document, one map per data element. In each map, an
 * item element's format attribute is the key and its value attribute is the value. A weatherdata
 * element starts a new list, a data element starts a new map, and the end of data appends that map
 * and clears it.
 */
package shine.shineplayer.plugin;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class XmlWeatherdataParseHandler extends DefaultHandler2
{
	private ArrayList<HashMap<String,String>> dataLists;
	private HashMap<String,String> maps;
	
	public ArrayList<HashMap<String, String>> getWeatherDataLists()
	{
		// Returns null if no weatherdata element was seen.
		return dataLists;
	}
	
	@Override
	public void endDocument() throws SAXException
	{
		super.endDocument();
	}
	
	@Override
	public void startDocument() throws SAXException
	{
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("weatherdata"))
		{
			dataLists = new ArrayList<HashMap<String,String>>();
		}
		else if (localName.equals("data"))
		{
			maps = new HashMap<String,String>();
		}
		else if (localName.equals("item"))
		{
			String key = attributes.getValue("format");
			// The format "city" is stored under "cityname" and other formats keep their own name.
			// A repeated key in one data element keeps the last value.
			if (key.equals("city")) {
				String value = attributes.getValue("value");
				maps.put("cityname", value);
			} else {
				String value = attributes.getValue("value");
				maps.put(key, value);
			}
			
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException
	{
		if (localName.equals("data"))
		{
			dataLists.add(maps);
			maps = null;
		}
	}
}
