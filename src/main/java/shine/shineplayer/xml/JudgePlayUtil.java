package shine.shineplayer.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JudgePlayUtil {
	
	private static JudgePlayUtil JUDGE_SELF = null;
	public static int SET_TIME_DURING = 0;    // 在时间段内
	public static int SET_TIME_AFTER = 1;     // 小于开始时间
	public static int SET_TIME_BEFORE = -1;   // 大于结束时间
	public static int SET_TIME_OTHER = -2;     // 其他
	
	private JudgePlayUtil(){
		
	}
	
	public static JudgePlayUtil getInstance(){
		if(JUDGE_SELF == null){
			JUDGE_SELF = new JudgePlayUtil();
		}
		return JUDGE_SELF;
	}
	
	
	/**
	 * 判断是否在起始时间内
	 * @param btime
	 * @param etime
	 */
	public boolean judgeDateTimeDuring(String btime, String etime){
		boolean result = false;
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		// Both strings must be full "yyyy-MM-dd HH:mm:ss" values; both ends are exclusive, so the
		// exact start or end instant gives false.
		Date startTime = getDateByString(btime);
		Date curTime = c.getTime();
		Date endTime = getDateByString(etime);
		
		if(startTime != null && endTime != null && startTime.before(curTime) && endTime.after(curTime)){
			result = true;
		}
		return result;
	}
	
	/**
	 * 判断播放的时间
	 * @param jps
	 * @return
	 */
	public boolean judgeTime(JudgeTaskState jps){
		// Date and weekday come first; a null interval array then means any time of day is
		// allowed.
		boolean result = false;
		// 判断日期、周
		if(!judgeDateTimeAndWeekMany(jps))
			return result;
		
		// 判断时间
		if(jps.taskIntervalStrs == null)
			return true;
		
		// Entries pair up as start at even and end at odd indexes, so the length must be even; an
		// empty array matches nothing and gives false.
		for(int i = 0; i < jps.taskIntervalStrs.length; i += 2){
			if(this.judgeDuring(jps.taskIntervalStrs[i], jps.taskIntervalStrs[i + 1]) 
					== SET_TIME_DURING){
				return true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * 判断日期和周
	 * @param jps
	 * @return
	 */
	public boolean judgeDateAndWeek(JudgeTaskState jps){
		boolean result = false;
		
		// 先判断日期，再判断周
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// 判断日期
		if(this.judgeDateState(jps.startdate, jps.stopdate)){
			// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives the 0 to 6
			// index of weekStateList, which therefore needs seven entries.
			int week_index = c.get(Calendar.DAY_OF_WEEK) - 1;
			if(jps.weekStateList.get(week_index).equals("1")){	
				return true;
			}
		}
		
		return result;
	}
	
	
	public boolean judgeDateTimeAndWeek(JudgeTaskState jps){
		boolean result = false;
		if(jps.repeat == jps.repeat_state_day_repeat || jps.repeat == jps.repeat_state_week_repeat){
			result = judgeDateTimeAndWeekRepeat(jps);
		}else{
			result = judgeDateTimeAndWeekNoRepeat(jps);
		}
		return result;
	}
	
	public boolean judgeDateTimeAndWeekMany(JudgeTaskState jps){
		boolean result = false;
		// Unlike judgeDateTimeAndWeek, repeating tasks here check only date range and weekday;
		// time of day is left to the caller, as judgeTime does with its intervals.
		if(jps.repeat == jps.repeat_state_day_repeat || jps.repeat == jps.repeat_state_week_repeat){
			
			// 先判断日期，再判断周
			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			
			// 判断日期
			if(this.judgeDateState(jps.startdate, jps.stopdate)){
				
				// 判断周
				int week_index = c.get(Calendar.DAY_OF_WEEK) - 1;
				if(jps.weekStateList.get(week_index).equals("1")){	
					return true;
				}
			}
		}else{
			result = judgeDateTimeAndWeekNoRepeat(jps);
		}
		return result;
	}
	
	/**
	 * 重复
	 * @param jps
	 * @return
	 */
	private boolean judgeDateTimeAndWeekRepeat(JudgeTaskState jps){
		boolean result = false;
		// 先判断日期，再判断周
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		// 判断日期
		if(this.judgeDateState(jps.startdate, jps.stopdate)){
			
			// 判断周
			int week_index = c.get(Calendar.DAY_OF_WEEK) - 1;
			if(jps.weekStateList.get(week_index).equals("1")){	
				
				// For repeating tasks starttime and stoptime act as a daily HH:mm window, not as
				// fixed instants.
				int SET_TIME_DURING_Flag = this.judgeDuring(jps.starttime, jps.stoptime);
				if(SET_TIME_DURING_Flag == SET_TIME_DURING){
					return true;
				}
			}
		}
		return result;
	}
	
	/**
	 * 判断不重复的时间
	 * @param jps
	 * @return
	 */
	private boolean judgeDateTimeAndWeekNoRepeat(JudgeTaskState jps){
		// Without repetition, date and time join into single start and stop instants, and the
		// weekday must also be enabled.
		boolean result = false;
		// 先判断日期，再判断周
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		// 判断日期
		if(this.judgeDateTimeState(jps.startdate, jps.starttime, jps.stopdate, jps.stoptime)){
			int week_index = c.get(Calendar.DAY_OF_WEEK) - 1;
			if(jps.weekStateList.get(week_index).equals("1")){	
				return true;
			}
		}
		return result;
	}
	
	/**
	 * 判断日期
	 * @param startDate
	 * @param stopDate
	 * @return
	 */
	private boolean judgeDateState(String startDate, String stopDate){
		// Spans whole days, but matching ends at 23:59:00 on the stop date, and exactly 00:00:00
		// on the start date does not match because both bounds are exclusive.
		return judgeDateTimeState(startDate, "00:00:00", stopDate, "23:59:00");
	}
	
	
	/**
	 * 判断日期和时间
	 * @param startdate
	 * @param starttime
	 * @param stopdate
	 * @param stoptime
	 * @return
	 */
	private boolean judgeDateTimeState(String startdate, String starttime, String stopdate, String stoptime ){
		boolean result = false;
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		// Dates must be "yyyy-MM-dd" and times "HH:mm:ss", since they are joined with a space and
		// parsed as one value.
		Date bTime = getDateByStringDateAndTime(startdate, starttime);
		Date curTime = c.getTime();
		Date eTime = getDateByStringDateAndTime(stopdate, stoptime);
		if(bTime != null && eTime != null && bTime.before(curTime) && eTime.after(curTime)){
			result = true;
		}
		return result;
	}
	
	
	
	/**
	 * 根据日期和时间判断是否播放   定时播放
	 * @param startdate
	 * @param starttime
	 * @param stopdate
	 * @param stoptime
	 * @return
	 */
	public boolean judgeTextState(String startdate, String starttime, String stopdate, String stoptime ){
		// Whole-day date range first, then starttime and stoptime as a daily window.
		boolean result = judgeDateState(startdate, stopdate);
		if(result){
			int SET_TIME_DURING_Flag = this.judgeDuring(starttime, stoptime);
			if(SET_TIME_DURING_Flag == SET_TIME_DURING){
				return true;
			}else{
				return false;
			}
		}
		return result;
	}
	
	
	/**
	 * 判断在时间段内
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public int judgeDuring(String beginTime, String endTime){
		
		// Now is reduced to HH:mm, so seconds are ignored and every comparison is per minute.
		SimpleDateFormat   df=new SimpleDateFormat(   "HH:mm");   
		String dateTime = df.format(new Date());
		String [] dateArr = dateTime.split(":");
		int hour = Integer.parseInt(dateArr[0]);
		int minute = Integer.parseInt(dateArr[1]);
		
		// 比较开始时间
		boolean sFlag = judgeAfter(hour, minute, beginTime);
		// 比较结束时间
		boolean eFlag = judgeBefore(hour, minute, endTime);
		
		// Begin is inclusive and end exclusive: with "09:30" to "10:00", 09:30 gives
		// SET_TIME_DURING and 10:00 gives SET_TIME_BEFORE. A window past midnight, such as "22:00"
		// to "02:00", never gives SET_TIME_DURING. If the begin check fails, SET_TIME_AFTER is
		// returned even when the end check fails too.
		if(sFlag && eFlag){
			
			return SET_TIME_DURING;
		}else if(!sFlag){ // 不符合起始时间
			return SET_TIME_AFTER;
		}else if(!eFlag){ // 不符合结束时间
			return SET_TIME_BEFORE;
		}
		return SET_TIME_OTHER;
	}
	
	/**
	 * 判断当前时间是否小于这个时间  
	 * true:当前时间小于指定的时间
	 * false:当前时间大于等于指定的时间
	 * @param time
	 * @return
	 */
	public boolean judgeAfterCurTime(String time){
		SimpleDateFormat   df=new SimpleDateFormat(   "HH:mm");
		String dateTime = df.format(new Date());
		String [] dateArr = dateTime.split(":");
		int hour = Integer.parseInt(dateArr[0]);
		int minute = Integer.parseInt(dateArr[1]);
		
		// 比较指定时间
		return judgeBefore(hour, minute, time);
		
	}
	
	
	/**
	 * 第一个时间是否大于等于第二个时间
	 * @param strTime
	 * @param endTime
	 * @return  true:第一个时间大于等于第二个时间
	 * false:第一个时间小于第二个时间
	 */
	public boolean judgeFirstAfterSecondTime(String strTime, String endTime){
		boolean result = false;
		// Example: "10:05" against "10:05" gives true, against "10:06" false; any seconds part is
		// ignored.
		String[] strTimeArr = strTime.split(":");
		int strHour = Integer.parseInt(strTimeArr[0]);
		int strMin = Integer.parseInt(strTimeArr[1]);
		
		String[] endTimeArr = endTime.split(":");
		int endHour = Integer.parseInt(endTimeArr[0]);
		int endMin = Integer.parseInt(endTimeArr[1]);
		
		if(strHour > endHour){
			return true;
		}else if(strHour == endHour){
			if(strMin >= endMin){
				return true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * 当前的时间大于等于指定时间
	 * @param hour
	 * @param minute
	 * @param b_time
	 * @return
	 */
	private boolean judgeAfter(int hour, int minute, String b_time){
		// Only the first two colon-separated parts are read, so "09:30:45" compares as 09:30.
		String [] b_timeArr = b_time.split(":");
		int b_hour = Integer.parseInt(b_timeArr[0]);
		int b_minute = Integer.parseInt(b_timeArr[1]);
		if(hour > b_hour){
			return true;
		}else if(hour == b_hour){ // 小时相等比较分钟
			if(minute >= b_minute){ 
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 在end_time之前
	 * @param hour
	 * @param minute
	 * @param e_time
	 * @return
	 */
	private boolean judgeBefore(int hour, int minute, String e_time){
		String [] e_timeArr = e_time.split(":");
		int e_hour = Integer.parseInt(e_timeArr[0]);
		int e_minute = Integer.parseInt(e_timeArr[1]);
		if(hour < e_hour){
			return true;
		}
		if(hour == e_hour){ // 小时相等
			if(minute < e_minute){ 
				return true;
			}
		}
		return false;
	}
	
	
	public Date getDateByStringDateAndTime(String strDate, String strTime){
		StringBuffer sb = new StringBuffer();
		sb.append(strDate).append(" ").append(strTime);
		return getDateByString(sb.toString());
	}
	
	
	
	/**
	 * 根据时间 yyyy-MM-dd HH:mm:ss 转换成日期
	 * @param time
	 * @return
	 */
	private Date getDateByString(String time){
		// A new SimpleDateFormat is made per call because that class is not thread-safe when
		// shared. On text that does not parse, the stack trace is printed and null is returned,
		// which the callers take as outside the window.
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sFormat.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	
	/**
	 * 判断Ftp文件 下载播放的时间
	 * @param btime
	 * @param etime
	 * @return
	 */
	public int judgeFtpDownState(String btime, String etime){
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		Date startTime = getDateByString(btime);
		Date curTime = c.getTime();
		Date endTime = getDateByString(etime);
		if(startTime == null || endTime == null){
			return SET_TIME_OTHER;
		}
		
		boolean condiBool = startTime.before(curTime);
		boolean timeBool = endTime.after(curTime);
		
		// Not-yet-started is checked first, so SET_TIME_AFTER is returned when both bounds fail.
		if(!condiBool){
			return SET_TIME_AFTER;
		}
		
		if(!timeBool){
			return SET_TIME_BEFORE;
		}
		
		if(condiBool && timeBool){
			return SET_TIME_DURING;
		}
		
		return  SET_TIME_OTHER;
	}
	
	/**
	 * 当前时间 与  date的时间 
	 * @param dateTime
	 * @return SET_TIME_AFTER:当前的时间小于等于   date 的时间
	 * SET_TIME_BEFORE:当前的时间大于  date 的时间
	 */
	public int judgeDateBeforeOrAfter(String dateTime){
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		
		Date curDate = c.getTime();
		Date compareDate = getDateByString(dateTime);
		
		// An exactly equal instant counts as SET_TIME_AFTER; text that does not parse as
		// SET_TIME_BEFORE.
		if(compareDate != null && !compareDate.before(curDate)){
			return SET_TIME_AFTER;
		}
		
		return SET_TIME_BEFORE;
	}
	
	
	
}
