/*
 * Collects from a task XML, through SAX callbacks, the names and paths of files the task refers
 * to: template background and logo, HTML pages, downloader sources and element sources. Images are
 * listed both as given and under a screen-scaled name. The template size is kept so each region's
 * size can be scaled to the screen, and that scaled size names the image variants of the elements
 * that follow the region. The list exists only after a tasks element opens, so callers read
 * getFtpInfo after parsing.
 */
package shine.shineplayer.ftpdownload;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;

public class FtpSrcDeleteParseHandler extends DefaultHandler2 {

	private ArrayList<String> ftpEleLists;

	private int scaledWidth;
	private int scaledHeight;
	
	private int templateWidth;
	private int templateHeight;
	


	/**
	 * Returns null until a tasks element has been seen.
	 */
	public ArrayList<String> getFtpInfo() {
		return ftpEleLists;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("tasks")) {

			ftpEleLists = new ArrayList<String>();
		} else if (localName.equals("task")) {
			attributes.getValue("id");
			attributes.getValue("tasktype");
		} else if (localName.equals("template")) {
			String background = attributes.getValue("background");
			if (background != null && !"".equals(background)) {
				ftpEleLists.add(background);
			}
			
			String logo_image = attributes.getValue("logo_image");
			if (logo_image != null && !"".equals(logo_image)) {
				ftpEleLists.add(logo_image);
			}
			
			// Width and height are parsed as floats and truncated to int.
			float templateParseWidth = Float.parseFloat(attributes
					.getValue("width"));
			templateWidth = (int)templateParseWidth;
			float templateParseHeight = Float.parseFloat(attributes
					.getValue("height"));
			templateHeight = (int)templateParseHeight;
		}else if (localName.equals("region")) {
			// The region size is scaled by the screen-to-template ratio and rounded up; e.g.
			// realXSize 1920, region width 640 and template width 1280 give 960.
			double scaleW = Double.valueOf(HomeActivity.realXSize
					* Double.valueOf(attributes.getValue("width"))
					/ templateWidth);
			scaleW = Math.ceil(scaleW);
			scaledWidth = (int) scaleW;
			double scaleH = Double.valueOf(HomeActivity.realYSize
					* Double.valueOf(attributes.getValue("height"))
					/ templateHeight);
			scaleH = Math.ceil(scaleH);
			
			scaledHeight = (int) scaleH;
		} else if (localName.equals("element")) {
			String url = attributes.getValue("src");
			// A missing type attribute makes parseInt throw, which aborts the parse.
			int type = Integer.parseInt(attributes.getValue("type"));
			switch (type) {
			case 31:

				break;
			case 30: 

				break;
			case 60:
				
				String eleName = null;
				if (url.endsWith(".html") || url.endsWith(".htm")) {
					eleName = "";
					// Keeps only the last path segment: "pages/a.html" becomes "/a.html" and then
					// "a.html".
					url = url.substring(url.lastIndexOf("/"));
					url = url.substring(1);
					eleName += url;

					ftpEleLists.add(eleName);
				}
				
				break;
			default:
				if (url == null || url.equals("")) {
					break;
				}
				// Zip sources are listed under InfoUtil.vodElePath followed by their last segment,
				// slash included.
				if (url.endsWith(InfoUtil.vodDefaultZipPath)) {
					String tm = url.substring(url.lastIndexOf("/"));
					url = InfoUtil.vodElePath + tm;
				}else if(url.endsWith(".jpg")|| url.endsWith(".png")|| url.endsWith(".JPG")|| url.endsWith(".PNG")|| url.endsWith(".JPEG")|| url.endsWith(".jpeg")) {
					ftpEleLists.add(url);
					String dirPathTmp = url.substring(0,url.lastIndexOf("/") + 1);
					String fileNameTmp = url.substring(url.lastIndexOf("/") + 1);
					// Example: "img/a.jpg" under a 960x540 region also lists "img/960x540_a.jpg",
					// scaled by the most recent region.
					String fileNewNameTmp = dirPathTmp + scaledWidth + "x" + scaledHeight
							+ "_" + fileNameTmp;
					url = fileNewNameTmp;
				} 
				ftpEleLists.add(url);
				break;
			}
		} else if (localName.equals("downloader")) {
			String url = attributes.getValue("src");
			// The src is added even when the attribute is absent, so the list may hold null.
			ftpEleLists.add(url);
		}
	}

}
