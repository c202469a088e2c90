/*
 * Holds one template: background, display life, regions, interval strings, and logo, timer and
 * plugin parts. It also holds a link to its TaskXml and X/Y Rational expressions.
 */
package shine.shineplayer.xml;

import java.util.ArrayList;

public class TemplateXml {
public int id;
public String playId;
public String name = "";  //模版名称
public String background;
public int life;//模版显示持续时间
public boolean needBgScale = false;
public TaskXml taskXml;
//region
public ArrayList<RegionXml> regionXmls;
//休眠
public String[] tempIntervalStrs;
public LogoXml logXml;//Logo
public PluginXml timeXml;//计时器
public PluginXml pluginXml;//插件
//用来确定放置磁盘信息的region
public	int regionFlagId = -1;
// 横坐标的表达式
public Rational rationalX;
//纵坐标的表达式
public Rational rationalY;

@Override
public String toString() {
	return "TemplateXml [id=" + id + "life:"+ life+", region=" + regionXmls + "]";
}


}
