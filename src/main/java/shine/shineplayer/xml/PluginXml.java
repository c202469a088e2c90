/*
 * Holds one plugin's box in screen pixels, its display duration, data URL and its clock and
 * weather items as filled by ParseXmlUtil.
 */
package shine.shineplayer.xml;

import java.util.ArrayList;
import java.util.HashMap;

public class PluginXml {
	public int height;
	public int width;
	public int y;
	public int x;
	public int duration;
	public int switchtime;
	public String datasrc;
	public ArrayList<ClockXml> clockItemXmls;
	/**
	 * Weather items are keyed by their format attribute.
	 */
	public HashMap<String, WeatherItem> weatherItemMaps;
	public ArrayList<ArrayList<WeatherXml>> weatherPages;

	@Override
	public String toString() {
		return "PluginXml [height=" + height + ", width=" + width + ", y=" + y
				+ ", x=" + x + ", duration=" + duration + ", switchtime="
				+ switchtime + ", clockItemXmls=" + clockItemXmls
				+ ", datasrc=" + datasrc + ", weatherItemMaps="
				+ weatherItemMaps + "]";
	}
	
}
