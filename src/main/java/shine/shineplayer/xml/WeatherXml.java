/*
 * Holds weather data, its format string and the WeatherItem, all printed by toString.
 */
package shine.shineplayer.xml;

/**
 * 控制天气的主场景信息
 *
 */
public class WeatherXml {
	public String data;
	public String format;
	public WeatherItem weatherItem; 
	@Override
	public String toString() {
		return "WeatherXml [data=" + data + ", format=" + format
				+ ", weatherItem=" + weatherItem + "]";
	}

	
}
