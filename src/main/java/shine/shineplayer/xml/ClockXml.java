/*
 * Public holder for a clock's position, size, colour, font, tag and format, with no checks.
 */
package shine.shineplayer.xml;

public class ClockXml {
	  public int x;
	  public int y;
	  public int width;
	  public int height;
	  public String color;
	  public int fontsize;
	  public int font;
	  public String tag;
	  public String format;  //格式
	  
	@Override
	public String toString() {
		// toString omits width, height and tag.
		return "ClockXml [x=" + x + ", y=" + y + ", color=" + color
				+ ", fontsize=" + fontsize + ", font=" + font + ", format="
				+ format + "]";
	}
}
