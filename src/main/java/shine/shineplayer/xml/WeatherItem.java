/*
 * Plain data holder with public fields only and no behaviour.
 */
package shine.shineplayer.xml;

/**
 * 天气插件内一项：位置、大小、字体大小、字体序号与颜色
 */
public class WeatherItem {
	public int x;
	public int y;
	public int width;
	public int height;
	public int fontsize;
	public int font;
	public String color;
}
