/*
 * One screen region and its ordered elements, as built by ParseXmlUtil.
 */
package shine.shineplayer.xml;

import java.util.ArrayList;

public class RegionXml {
	public int id;
	public int top;
	public int left;
	public int width;
	public int height;
	/**
	 * Keeps the template-unit size while width and height are scaled in place.
	 */
	public int realWidth;
	public int realHeight;
	public int mainflag;
	public int regLastLife;
	public String eleTag;
	public TemplateXml templateXml;
	public ArrayList<ElementXml> elementXmls;
	/**
	 * Stays -1 until the parser keeps the region and assigns its layer.
	 */
	public int plies = -1;
	
	public boolean zeroRegionFlag;
	
	@Override
	public String toString() {
		return "RegionXml [eleTag=" + eleTag + ", mainflag=" + mainflag
				+ ", elementXmls=" + elementXmls + "]";
	}

}
