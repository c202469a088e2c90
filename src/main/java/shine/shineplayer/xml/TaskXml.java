/*
 * Holds one parsed task: its ids, order, priority, type codes, release number and update time. It
 * also holds the templates it plays and a JudgeTaskState.
 */
package shine.shineplayer.xml;

import java.util.ArrayList;

/*** 任务配置
*/ 
public class TaskXml {
public int id;
public int tasktype;//任务类型0 多媒体  1视频会议 2点播  3多媒体升级版
/**
 * Values for tasktype, matching the codes listed beside that field.
 */
public static final int TaskTypeMediaTask = 0;
public static final int TaskTypeMeet = 1;
public static final int TaskTypeVod = 2;		
public static final int TaskTypeVodMediaTask = 3;
public String playId;//任务id
public int orderno;
public int pri; //资源调度参考
public String name;  //任务名称
public int type; //任务类型
public int distribution; //灰度发布号
public String lastlogin; //更新时间
public ArrayList<TemplateXml> templateXmls;
public JudgeTaskState judgeTaskState;

/**
 * Prints only orderno, playId and the template list.
 */
@Override
public String toString() {
	return "TaskXml [ orderno="
			+ orderno + ", playId=" + playId + ", templateXmls="
			+ templateXmls + "]";
}


}
