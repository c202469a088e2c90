/*
 * Reads a local playlist XML file into a TaskXml tree: the task holds templates, templates hold
 * regions with their elements, and plugins hold clock and weather items. Each read method starts
 * on its own start tag and returns with the parser on the matching end tag, so the caller's loop
 * can carry on; unknown tags go through skip. A template's width and height set two Rational
 * scales from template units to the screen size held by HomeActivity, and positions and sizes
 * below it are scaled through them. Regions are scaled only in doTemplateData, after all their
 * children are read.
 */
package shine.shineplayer.xml;

import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;

/**
 * signEleId counts elements across every file parsed by one instance and is never reset, while
 * pileCount restarts at zero for each template and gives regions their layer order.
 */
public class ParseXmlUtil {

	/** 标识签单元素ID值 */
	private int signEleId;
	/** 当前模板的图层计数 */
	private int pileCount;

	// 仅支持文件形式
	public TaskXml parserLocalFile(File dataStr) throws XmlPullParserException,
			IOException {
		// The stream is closed in the finally block whether parsing ends normally or by an
		// exception.
		InputStream is = new FileInputStream(dataStr);
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			// The encoding is passed explicitly rather than detected from the file.
			parser.setInput(is, "UTF8");
			// Moves past the prolog to the root start tag that readXml requires.
			parser.nextTag();
			TaskXml taskXml = readXml(parser);
			return taskXml;
		} finally {
			is.close();
		}
	}

	// 解析xml总标签
	private TaskXml readXml(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// Stays null when no task element is found; with several task elements each one replaces
		// the previous, so only the last is returned.
		TaskXml tempTaskXml = null;
		parser.require(XmlPullParser.START_TAG, null, "shine");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String strTag = "tasks";
			// Every child of the root must be tasks; any other start tag makes require throw.
			parser.require(XmlPullParser.START_TAG, null, strTag);
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("task")) {
					tempTaskXml = readTask(parser);
				} else {
					skip(parser);
				}
			}
		}
		return tempTaskXml;
	}

	// 解析任务标签
	private TaskXml readTask(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "task");
		TaskXml taskXml = new TaskXml();

		// A missing or empty lastlogin becomes "0"; it is later copied into each template's logo
		// data as the task stamp.
		taskXml.lastlogin = parser.getAttributeValue(null, "lastlogin");
		if (taskXml.lastlogin == null || "".equals(taskXml.lastlogin)) {
			taskXml.lastlogin = "0";
		}
		taskXml.name = parser.getAttributeValue(null, "name");
		taskXml.playId = parser.getAttributeValue(null, "id");
		String distribution = null;
		try {
			// The lookup sits inside the try, so a missing value (parseInt of null) falls back to
			// 1 just like a non-numeric one.
			distribution = parser.getAttributeValue(null, "distribution");
			taskXml.distribution = Integer.parseInt(distribution);
		} catch (Exception e) {
			taskXml.distribution = 1;
		}
		// type and pri have no fallback: a missing or non-numeric value throws and aborts the
		// whole file.
		taskXml.type = Integer.parseInt(parser.getAttributeValue(null, "type"));
		// 加入任务类型
		String strTaskType = parser.getAttributeValue(null, "tasktype");
		if (strTaskType != null) {
			taskXml.tasktype = Integer.parseInt(strTaskType);
		}
		taskXml.pri = Integer.parseInt(parser.getAttributeValue(null, "pri"));

		String orderno = null;
		try {
			orderno = parser.getAttributeValue(null, "orderno");
			taskXml.orderno = Integer.parseInt(orderno);
		} catch (Exception e) {
			taskXml.orderno = 0;
		}

		JudgeTaskState judgmentTask = new JudgeTaskState();

		// Type 1 combined with pri 10 is reclassified as type 4.
		if (taskXml.type == 1 && taskXml.pri == 10) {
			taskXml.type = 4;
		}

		// cycle is only used when repeat is 2, and then needs at least seven characters.
		String string = parser.getAttributeValue(null, "cycle");
		
		try {
			judgmentTask.repeat = Integer.parseInt(parser.getAttributeValue(
					null, "repeat"));
		} catch (Exception e) {
			judgmentTask.repeat = 0;
		}
		judgmentTask.startdate = parser.getAttributeValue(null, "startdate");
		judgmentTask.starttime = parser.getAttributeValue(null, "starttime");
		judgmentTask.stopdate = parser.getAttributeValue(null, "stopdate");
		judgmentTask.stoptime = parser.getAttributeValue(null, "stoptime");

		ArrayList<String> weekStateList = new ArrayList<String>();

		// Builds seven flags, all "1" unless repeat is 2; then the cycle string is rotated so its
		// last character comes first, e.g. cycle 1111100 gives 0,1,1,1,1,1,0.
		if (judgmentTask.repeat != 2) {
			weekStateList.add("1");
			weekStateList.add("1");
			weekStateList.add("1");
			weekStateList.add("1");
			weekStateList.add("1");
			weekStateList.add("1");
			weekStateList.add("1");
		} else {
			weekStateList.add(String.valueOf(string.charAt(6)));
			weekStateList.add(String.valueOf(string.charAt(0)));
			weekStateList.add(String.valueOf(string.charAt(1)));
			weekStateList.add(String.valueOf(string.charAt(2)));
			weekStateList.add(String.valueOf(string.charAt(3)));
			weekStateList.add(String.valueOf(string.charAt(4)));
			weekStateList.add(String.valueOf(string.charAt(5)));
		}
		judgmentTask.weekStateList = weekStateList;

		// readTemplate appends templates in document order, each taking its list index as id.
		taskXml.templateXmls = new ArrayList<TemplateXml>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("template")) {
				// 解析template
				readTemplate(parser, taskXml.templateXmls);
			} else {
				// 跳过
				skip(parser);
			}
		}
		// The task schedule takes its intervals from the first template only; interval attributes
		// of later templates do not reach it.
		judgmentTask.taskIntervalStrs = taskXml.templateXmls.get(0).tempIntervalStrs;
		taskXml.judgeTaskState = judgmentTask;

		// Runs after all templates are read so each can point back to its task and its logo data
		// can carry the task's stamp and id.
		for (TemplateXml templateXml : taskXml.templateXmls) {
			templateXml.taskXml = taskXml;
			if (templateXml.logXml != null) {
				templateXml.logXml.taskStamp = taskXml.lastlogin;
				templateXml.logXml.taskId = taskXml.playId;

			}
		}

		return taskXml;
	}

	// 解析template标签
	private void readTemplate(XmlPullParser parser,
			ArrayList<TemplateXml> templateXmls) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, "template");
		TemplateXml templateXml = new TemplateXml();

		// The interval attribute is split on single spaces; when absent or empty, tempIntervalStrs
		// is left unset.
		String tmpIntervalStr = parser.getAttributeValue(null, "interval");
		if (tmpIntervalStr != null && !tmpIntervalStr.equals("")) {
			String[] intervalStrs = tmpIntervalStr.split(" ");
			templateXml.tempIntervalStrs = intervalStrs;
		}

		templateXml.playId = parser.getAttributeValue(null, "id");
		// 模板的宽高度，解析比例
		int maxWidth = 0, maxHeigth = 0;
		// If width fails to parse, height is not read either; either value left at 0 gives a
		// Rational of 0 over 1, which scales every length of this template to 0.
		try {
			maxWidth = (int) Float.parseFloat((parser.getAttributeValue(null,
					"width")));
			maxHeigth = (int) Float.parseFloat((parser.getAttributeValue(null,
					"height")));
		} catch (Exception e) {
		}
		// Factors map template units to screen pixels, e.g. realXSize 1920 over width 960 turns x
		// 100 into ceil(100*1920/960) = 200.
		Rational rationalX = new Rational(HomeActivity.realXSize, maxWidth);
		Rational rationalY = new Rational(HomeActivity.realYSize, maxHeigth);
		templateXml.rationalX = rationalX;
		templateXml.rationalY = rationalY;
		String logoImage = parser.getAttributeValue(null, "logo_image");
		if (logoImage != null && !logoImage.equals("")) {
			// 有logo位置
			int x = (int) Float.parseFloat((parser.getAttributeValue(null,
					"logo_x")));
			int y = (int) Float.parseFloat((parser.getAttributeValue(null,
					"logo_y")));
			// The logo position is scaled right away, unlike regions, which stay in template units
			// until doTemplateData.
			x = rationalX.getRealLenByCur(x);
			y = rationalY.getRealLenByCur(y);
			LogoXml logoXml = new LogoXml(logoImage, x, y);
			templateXml.logXml = logoXml;
		}

		templateXml.background = parser.getAttributeValue(null, "background");
		String lifeStr = parser.getAttributeValue(null, "life");
		// A missing or empty life attribute means 0.
		if (lifeStr != null && !"".equals(lifeStr)) {
			templateXml.life = Integer.parseInt(lifeStr);
		} else {
			templateXml.life = 0;
		}

		templateXml.regionXmls = new ArrayList<RegionXml>();
		// Layer numbering restarts per template, so kept regions get plies 0, 1, 2 in the order
		// they appear.
		pileCount = 0;
		// 解析子Xml，可以是region或plugin
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("region")) {
				// 解析region
				readRegion(parser, templateXml.regionXmls);
			} else if (name.equals("plugin")) {
				readPlugin(parser, templateXml);
			} else {
				// 跳过
				skip(parser);
			}
		}
		// Must run after the loop: it scales the regions readRegion left in template units and
		// links elements to them.
		doTemplateData(templateXml);
		// The id is the template's index in the task list, taken just before it is appended.
		templateXml.id = templateXmls.size();
		// 将模板加入模板组中
		templateXmls.add(templateXml);
	}

	/**
	 * Reads a plugin's scaled box, builds its data URL and collects clock and weather items from
	 * its block children; width, height and duration must parse or the exception ends the whole
	 * file.
	 */
	private void readPlugin(XmlPullParser parser, TemplateXml templateXml)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "plugin");
		PluginXml pluginXml = new PluginXml();

		int width = (int) Float.parseFloat(parser.getAttributeValue(null,
				"width"));
		int height = (int) Float.parseFloat(parser.getAttributeValue(null,
				"height"));
		pluginXml.width = templateXml.rationalX.getRealLenByCur(width);
		pluginXml.height = templateXml.rationalY.getRealLenByCur(height);

		String xStr = parser.getAttributeValue(null, "x");
		if (xStr == null || xStr.equals(""))
			xStr = "0";

		String yStr = parser.getAttributeValue(null, "y");
		if (yStr == null || yStr.equals(""))
			yStr = "0";

		// x and y default to 0 when missing but, unlike width and height, must be whole numbers
		// because they go through Integer.parseInt.
		int x = Integer.parseInt(xStr);
		x = templateXml.rationalX.getRealLenByCur(x);
		pluginXml.x = x;
		int y = Integer.parseInt(yStr);
		y = templateXml.rationalY.getRealLenByCur(y);
		pluginXml.y = y;

		pluginXml.duration = Integer.parseInt(parser.getAttributeValue(null,
				"duration"));
		String datasrc = parser.getAttributeValue(null, "datasrc");
		// The data URL is the configured HTTP base plus datasrc with every + turned into &, e.g.
		// a?b=1+c=2 becomes a?b=1&c=2.
		StringBuffer sb = new StringBuffer(InfoUtil.getHttpSrc());
		sb.append(datasrc.replace("+", "&"));

		pluginXml.clockItemXmls = new ArrayList<ClockXml>();
		pluginXml.weatherItemMaps = new HashMap<String, WeatherItem>();

		// Only block children and, inside them, item children are read; pluginXml.x and y are
		// already scaled here, which readItem needs to place clocks.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("block")) {
				parser.require(XmlPullParser.START_TAG, null, "block");

				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String strItem = parser.getName();

					if (strItem.equals("item")) {
						readItem(pluginXml, parser, templateXml);// 为item计算x，y坐标。
					} else {
						skip(parser);
					}

				}
				continue;

			} else {
				// 跳过
				skip(parser);
			}

		}
		// 时间插件不需要数据源
		if (sb.toString().contains("/interface/terminalplugin/time")) {
			// A URL containing the time interface path is stored as timeXml and keeps no datasrc;
			// any other plugin becomes pluginXml, so a later plugin of the same kind replaces an
			// earlier one.
			templateXml.timeXml = pluginXml;
		} else {
			pluginXml.datasrc = sb.toString();
			templateXml.pluginXml = pluginXml;
		}
	}

	/**
	 * Adds one weather or clock item to the plugin; items of other types are passed over, and the
	 * item is expected to have no child tags.
	 */
	private void readItem(PluginXml pluginXml, XmlPullParser parser,
			TemplateXml templateXml) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "item");

		String type = parser.getAttributeValue(null, "type");
		
		// The type attribute is required.
		if (type.equals("weather")) {
			// 如果是天气插件
			WeatherItem weatherItem = new WeatherItem();
			// 插件内高度
			int height = (int) Float.parseFloat(parser.getAttributeValue(null,
					"height"));
			weatherItem.height = templateXml.rationalY.getRealLenByCur(height);
			// 插件内宽度
			int width = (int) Float.parseFloat(parser.getAttributeValue(null,
					"width"));
			weatherItem.width = templateXml.rationalX.getRealLenByCur(width);
			// 字体位置，x,y坐标
			int x = (int) Float.parseFloat(parser.getAttributeValue(null, "x"));
			int y = (int) Float.parseFloat(parser.getAttributeValue(null, "y"));
			x = templateXml.rationalX.getRealLenByCur(x);
			y = templateXml.rationalY.getRealLenByCur(y);
			weatherItem.x = x;
			weatherItem.y = y;
			// 天气字体颜色
			weatherItem.color = parser.getAttributeValue(null, "color");
			// 天气字体大小
			String fontsizeStr = parser.getAttributeValue(null, "fontsize");

			if (fontsizeStr == null || fontsizeStr.equals("")) {
				// Weather font size defaults to 24 template units and, like clock sizes, is scaled
				// by the horizontal factor only.
				fontsizeStr = "24";
			}
			int fontsize = Integer.parseInt(fontsizeStr);
			// 根据分辨率缩放
			fontsize = templateXml.rationalX.getRealLenByCur(fontsize);
			weatherItem.fontsize = fontsize;
			// 天气字体
			String font = parser.getAttributeValue(null, "font");
			if (font != null) {
				weatherItem.font = Integer.parseInt(font);
			}

			String format = parser.getAttributeValue(null, "format");

			// Weather items are keyed by format, so two items with the same format keep only the
			// later one.
			pluginXml.weatherItemMaps.put(format, weatherItem);
		} else if (type.equals("clock")) {
			// 如果是时钟,type="clock"
			ClockXml clockXml = new ClockXml();

			// tag由x位置和y位置拼接而成
			int x = (int) Float.parseFloat(parser.getAttributeValue(null, "x"));
			int y = (int) Float.parseFloat(parser.getAttributeValue(null, "y"));
			// Clock positions add the scaled item offset to the plugin's scaled x and y, whereas
			// weather items store only their scaled offset.
			x = pluginXml.x + templateXml.rationalX.getRealLenByCur(x);
			y = pluginXml.y + templateXml.rationalY.getRealLenByCur(y);
			clockXml.x = x;
			clockXml.y = y;

			// The tag joins the two numbers as text with no separator, e.g. x 120 and y 45 give
			// 12045.
			clockXml.tag = ((new StringBuffer(String.valueOf(x))).append(y))
					.toString();
			clockXml.color = parser.getAttributeValue(null, "color");
			clockXml.format = parser.getAttributeValue(null, "format");

			int fontsize = (int) Float.parseFloat(parser.getAttributeValue(
					null, "fontsize"));
			fontsize = templateXml.rationalX.getRealLenByCur(fontsize);
			clockXml.fontsize = fontsize;
			String font = parser.getAttributeValue(null, "font");
			if (font != null) {
				clockXml.font = Integer.parseInt(font);
			}

			pluginXml.clockItemXmls.add(clockXml);
		}

		// Moves to the item's end tag so the block loop in readPlugin resumes after it.
		parser.nextTag();
	}

	/**
	 * Reads one region in template units and keeps it only when it has at least one element.
	 */
	private void readRegion(XmlPullParser parser,
			ArrayList<RegionXml> regionXmls) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, "region");
		// The region tag's depth lets error recovery find this region's own end tag even from
		// inside nested children.
		int regionDepth = parser.getDepth();

		RegionXml region = new RegionXml();
		try {
			// A parse failure stops at that attribute, leaving it, the later ones and
			// realWidth/realHeight at 0.
			region.top = (int) Float.parseFloat(parser.getAttributeValue(null, "top"));
			region.left = (int) Float.parseFloat(parser.getAttributeValue(null, "left"));
			region.width = (int) Float.parseFloat(parser.getAttributeValue(null, "width"));
			region.height = (int) Float.parseFloat(parser.getAttributeValue(null, "height"));
			// realWidth and realHeight keep the template-unit size, since doTemplateData later
			// scales width and height in place.
			region.realWidth = region.width;
			region.realHeight = region.height;
		} catch (Exception e) {

		}
		String mainStr = parser.getAttributeValue(null, "mainflag");
		if (mainStr != null) {
			region.mainflag = Integer.parseInt(mainStr);
		}

		region.elementXmls = new ArrayList<ElementXml>();
		
		boolean hasFlag = false;
		try {
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// 只持有element标签
				if (name.equals("element")) {
					hasFlag = true;
					readElement(parser, region.elementXmls);
				} else {// 跳过
					skip(parser);
				}
			}

		} catch (Exception e) {
			// An error inside the children is logged and the parser advanced to this region's end
			// tag, or the document end, so parsing carries on with the next sibling; elements read
			// before the error are kept.
			e.printStackTrace();
			// Moves on to the region's end tag so the caller continues after it.
			while ((parser.getEventType() != XmlPullParser.END_TAG
					|| parser.getDepth() != regionDepth)
					&& parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				parser.next();
			}
		}
		// 解析完毕

		if (region.top == 0 && region.left == 0 && region.width == 0
				&& region.height == 0 && region.elementXmls.size() > 0) {
			// A region whose four values are all 0 and whose first element has type 4 is flagged
			// as a zero region.
			if (region.elementXmls.get(0).type == 4) {
				region.zeroRegionFlag = true;
			}
		}
		// Empty regions take no id or layer number, so ids stay contiguous indexes into
		// regionXmls.
		if (hasFlag) {
			region.id = regionXmls.size();
			region.plies = pileCount++;
			regionXmls.add(region);
		}

	}

	/**
	 * Reads one element's type, source, life and effect; type and life must be integers or the
	 * exception reaches readRegion's recovery.
	 */
	private void readElement(XmlPullParser parser,
			ArrayList<ElementXml> elementXmls) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, "element");

		ElementXml element = new ElementXml();

		element.type = Integer.parseInt(parser.getAttributeValue(null, "type"));
		element.src = parser.getAttributeValue(null, "src");
		element.life = Integer.parseInt(parser.getAttributeValue(null, "life"));
		element.anim = parser.getAttributeValue(null, "switcheffect");
	

		// 加入区域元素构成列表
		element.id = elementXmls.size();
		// id is the index within the region, while signEleId keeps rising across every region and
		// template this instance parses.
		element.signEleId = signEleId++;
		elementXmls.add(element);

		// Expects element to have no children: nextTag lands on its end tag.
		parser.nextTag();
	}

	/**
	 * Consumes a whole subtree by counting nested start and end tags until depth returns to 0,
	 * leaving the parser on the matching end tag; it must be called on a start tag or it throws
	 * IllegalStateException.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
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

	/**
	 * Turns each region into screen pixels, builds its layout parameters and tags, links its
	 * elements, and picks the region used for signing.
	 */
	private void doTemplateData(TemplateXml templateXml) {
		Rational rationalX = templateXml.rationalX;
		Rational rationalY = templateXml.rationalY;
		for (RegionXml regionXml : templateXml.regionXmls) {
			regionXml.templateXml = templateXml;
			// 计算区域的发布比例
			regionXml.height = rationalY.getRealLenByCur(regionXml.height);
			regionXml.width = rationalX.getRealLenByCur(regionXml.width);
			regionXml.left = rationalX.getRealLenByCur(regionXml.left);
			regionXml.top = rationalY.getRealLenByCur(regionXml.top);

			// One LayoutParams object is created per region and shared by all of its elements.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(regionXml.width,
					regionXml.height);
			layoutParams.leftMargin = regionXml.left;
			layoutParams.topMargin = regionXml.top;

			StringBuffer stringBuffer = new StringBuffer();
			// eleTag concatenates the scaled top, left, width and height with no separator, e.g.
			// 0, 0, 1920, 1080 gives 0019201080; each element then appends its type.
			stringBuffer.append(regionXml.top).append(regionXml.left)
					.append(regionXml.width).append(regionXml.height);

			regionXml.eleTag = stringBuffer.toString();

			// 计算元素的参数
			for (ElementXml ele : regionXml.elementXmls) {
				// 如果该区域有签单元素，设置签单的区域id
				if (ele.type == 15) {
					templateXml.regionFlagId = regionXml.id;

					// needBgScale is true only when this region is within 1 pixel of the screen
					// size in both directions; a later type 15 region overwrites both values.
					boolean isHHEqual = Math
							.abs(regionXml.height - HomeActivity.realYSize) < 2;
					boolean isWWEqual = Math
							.abs(regionXml.width - HomeActivity.realXSize) < 2;
					// 同签单区前背景拉伸要一致
					templateXml.needBgScale = isHHEqual & isWWEqual;
				}
				ele.regionXml = regionXml;
				ele.elementLayoutParams = layoutParams;
				ele.eleTag = regionXml.eleTag + ele.type;

			}
		}
		// If regionFlagId is still -1 after the element pass, the last region with mainflag 1 is
		// used instead, with the same full-screen check.
		if (templateXml.regionFlagId == -1) {
			// 如果模板无签单元素，按主签区域设置签单
			for (RegionXml regionXml : templateXml.regionXmls) {
				// 如果有主签，设置主签的区域id
				if (regionXml.mainflag == 1) {
					templateXml.regionFlagId = regionXml.id;
					boolean isHHEqual = Math.abs(regionXml.height
							- HomeActivity.realYSize) < 2;
					boolean isWWEqual = Math.abs(regionXml.width
							- HomeActivity.realXSize) < 2;
					// 同签单区前背景拉伸要一致
					templateXml.needBgScale = isHHEqual & isWWEqual;

				}

			}

		}
	}
}
