package shine.shineplayer.xml;

import java.util.ArrayList;

public class JudgeTaskState {
	  public int repeat_state_no_repeat = 0;               // 不重复   -单次播放
	  /**
	   * These are instance fields worth 0, 1 and 2, so callers compare repeat through the task
	   * object.
	   */
	  public int repeat_state_day_repeat = repeat_state_no_repeat + 1;         // 天重复  -每天播放
	  public int repeat_state_week_repeat = repeat_state_day_repeat + 1;        // 周重复  -每周某天播放
  /***
   * 星期状态列表，索引 0 为星期日，1 为星期一 …… 6 为星期六，
   * 值为 "1" 表示当天播放
   * */
  public  ArrayList<String> weekStateList ;
  public  int repeat ; // 重复状态
  
  public  String startdate ;
  public  String stopdate ;
  public  String starttime;
  
  public String stoptime;
  
  /**
   * Start and end HH:mm strings in pairs, so the length must be even.
   */
  public String[] taskIntervalStrs;
}
