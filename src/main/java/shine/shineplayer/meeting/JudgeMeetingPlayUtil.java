/*
 * Decides whether a scheduled task or meeting should be active now by comparing the device clock
 * with date and time strings. Full date-time strings are parsed with the pattern yyyy-MM-dd
 * HH:mm:ss. Time-of-day checks compare only the hour and minute taken from the first two
 * colon-separated fields. judgeTime combines the date-range and weekday checks of judgeDateAndWeek
 * with a scan of the task's interval pairs. judgeDuring and judgeDateByStartAndStop return
 * SET_TIME_AFTER while the start is still ahead, SET_TIME_BEFORE once the end is reached, and
 * SET_TIME_DURING in between.
 */
package shine.shineplayer.meeting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import shine.shineplayer.xml.JudgeTaskState;

public class JudgeMeetingPlayUtil {

	private JudgeMeetingPlayUtil() {
	}

	private static JudgeMeetingPlayUtil JUDGE_SELF;

	/**
	 * Lazily creates the shared instance. The class holds no fields, so every result depends only
	 * on the arguments and the clock.
	 */
	public static JudgeMeetingPlayUtil getInstance() {
		if (JUDGE_SELF == null) {
			JUDGE_SELF = new JudgeMeetingPlayUtil();
		}
		return JUDGE_SELF;
	}

	public static int SET_TIME_AFTER = 1;
	public static int SET_TIME_BEFORE = -1;
	public static int SET_TIME_DURING = 0;
	public static int SET_TIME_OTHER = -2;

	public boolean judgeTime(JudgeTaskState state) {

		if (!judgeDateAndWeek(state))
			return false;

		boolean bIsDuringTime = false;

		String[] sArrTimes = state.taskIntervalStrs;
		// taskIntervalStrs holds begin and end times in pairs, so its length must be even. The
		// first pair that contains the current minute makes the result true.
		for (int i = 0, l = sArrTimes.length; i < l; i += 2) {
			if (judgeDuring(sArrTimes[i], sArrTimes[i + 1]) == JudgeMeetingPlayUtil.SET_TIME_DURING) {
				bIsDuringTime = true;
				break;
			}
		}

		return bIsDuringTime;
	}

	public boolean judgeDateAndWeek(JudgeTaskState state) {
		// Day repeat and week repeat take the same path; any other repeat value uses the no-repeat
		// check.
		if (state.repeat == state.repeat_state_day_repeat) {
			return judgeDateAndWeekRepeat(state);
		} else if (state.repeat == state.repeat_state_week_repeat) {
			return judgeDateAndWeekRepeat(state);
		} else {
			return judgeDateAndWeekNoRepeat(state);
		}
	}

	/**
	 * repeat，星期，时间
	 * 
	 * @return
	 */
	private boolean judgeDateAndWeekRepeat(JudgeTaskState state) {
		boolean bIsTrue = false;
		Calendar rightNowDate = Calendar.getInstance();
		rightNowDate.setTime(new Date());

		if (!judgeDateState(state.startdate, state.starttime, state.stopdate, state.stoptime))
			return false;

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. weekStateList therefore needs
		// seven entries with Sunday at index 0, and an entry of "1" enables that weekday.
		int nWPosition = rightNowDate.get(Calendar.DAY_OF_WEEK) - 1;
		String strCanPublish = state.weekStateList.get(nWPosition);// 周

		if (strCanPublish.equals("1")) {
			// Unlike the no-repeat path, the current time of day must also fall between starttime
			// and stoptime, for example 08:00 to 10:00 on each enabled day across the whole date
			// range.
			if (judgeDuring(state.starttime, state.stoptime) == JudgeMeetingPlayUtil.SET_TIME_DURING) {
				bIsTrue = true;
			}
		}

		return bIsTrue;
	}

	/**
	 * 不repeat，日期，星期，时间
	 * 
	 * @return
	 */
	private boolean judgeDateAndWeekNoRepeat(JudgeTaskState state) {
		boolean bIsTrue = false;

		Calendar rightNowDate = Calendar.getInstance();
		rightNowDate.setTime(new Date());

		// Only the full start and stop moments and the weekday flag count here; the time of day
		// inside the range is not checked.
		if (judgeDateState(state.startdate, state.starttime, state.stopdate, state.stoptime)) {
			int nWPosition = rightNowDate.get(Calendar.DAY_OF_WEEK) - 1;
			String strCanPublish = state.weekStateList.get(nWPosition);
			if (strCanPublish.equals("1")) {
				bIsTrue = true;
			}
		}

		return bIsTrue;
	}

	public boolean judgeTextState(String beginDate, String beginTime, String endDate, String endTime) {
		return judgeDateState(beginDate, beginTime, endDate, endTime)
				&& judgeDuring(beginTime, endTime) == JudgeMeetingPlayUtil.SET_TIME_DURING;
	}

	/**
	 * Both comparisons are strict, so the result is false at exactly the start or stop moment.
	 * Date and time are joined with a space, so the time strings must carry seconds to match the
	 * parse pattern.
	 */
	private boolean judgeDateState(String beginDate, String beginTime, String endDate, String endTime) {

		Calendar rightNowDate = Calendar.getInstance();
		rightNowDate.setTime(new Date());

		// 开始时间，当前
		Date dStartTime = getDateByStringDateAndTime(beginDate, beginTime);
		Date nowTimeNow = rightNowDate.getTime();

		// 结束时间，当前
		Date dStopTime = getDateByStringDateAndTime(endDate, endTime);

		return dStartTime.before(nowTimeNow) && dStopTime.after(nowTimeNow);
	}

	public int judgeDateByStartAndStop(String start, String stop) {
		Calendar rightNowDate = Calendar.getInstance();
		rightNowDate.setTime(new Date());

		Date dStartTime = getDateByString(start);
		Date nowTimeNow = rightNowDate.getTime();
		Date dStopTime = getDateByString(stop);

		// isBeforeStart is true once the start lies in the past, and isAfterStop is true while the
		// stop lies in the future. The start check runs first, so a start still ahead returns
		// SET_TIME_AFTER even if the stop has already passed.
		boolean isBeforeStart = dStartTime.before(nowTimeNow);
		boolean isAfterStop = dStopTime.after(nowTimeNow);

		if (!isBeforeStart) {
			return SET_TIME_AFTER;
		}
		if (!isAfterStop) {
			return SET_TIME_BEFORE;
		}
		if (isBeforeStart && isAfterStop) {
			return SET_TIME_DURING;
		}

		return SET_TIME_OTHER;
	}

	public int judgeDateBeforeOrAfter(String dateAndTime) {
		Calendar rightNowDate = Calendar.getInstance();
		rightNowDate.setTime(new Date());
		Date nowTimeNow = rightNowDate.getTime();
		Date dateBeforeOrAfter = getDateByString(dateAndTime);
		// A moment equal to now or later gives SET_TIME_AFTER; only a strictly past moment gives
		// SET_TIME_BEFORE.
		if (!dateBeforeOrAfter.before(nowTimeNow)) {
			return SET_TIME_AFTER;
		}
		return SET_TIME_BEFORE;
	}

	/**
	 * Works at minute precision, with an inclusive begin and an exclusive stop. For 08:30 to
	 * 10:00, the time 08:30 gives SET_TIME_DURING, 08:29 gives SET_TIME_AFTER and 10:00 gives
	 * SET_TIME_BEFORE. A span that crosses midnight, such as 22:00 to 02:00, never gives
	 * SET_TIME_DURING.
	 */
	public int judgeDuring(String beginTime, String stopTime) {
		boolean isDuring = false;
		String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
		String[] timeStrs = currentTime.split(":");
		int h3 = Integer.parseInt(timeStrs[0]);
		int m3 = Integer.parseInt(timeStrs[1]);
		boolean after = judgeAfter(h3, m3, beginTime);
		boolean before = judgeBefore(h3, m3, stopTime);
		if (after && before) {
			isDuring = true;
		}
		if (isDuring) {
			return SET_TIME_DURING;
		}
		if (!after) {
			return SET_TIME_AFTER;
		}
		if (!before) {
			return SET_TIME_BEFORE;
		}

		return SET_TIME_OTHER;
	}

	/**
	 * Returns true while the current minute is strictly earlier than stopTime. With stopTime
	 * 10:00, it is true at 09:59 and false at 10:00.
	 */
	public boolean judgeAfterCurTime(String stopTime) {
		boolean isAfter = false;
		String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
		String[] timeStrs = currentTime.split(":");
		int h3 = Integer.parseInt(timeStrs[0]);
		int m3 = Integer.parseInt(timeStrs[1]);
		boolean after = judgeBefore(h3, m3, stopTime);
		if (after) {
			isAfter = true;
		}
		return isAfter;
	}

	/***
	 * 首个时间在第二个时间或第二个时间之后
	 * @param firstTime
	 * @param secondTime
	 * @return
     */
	public boolean judgeFirstAfterSecondTime(String firstTime, String secondTime) {
		boolean isFirstAfterSecond = false;
		String[] firstTimeStrs = firstTime.split(":");
		int firstH3 = Integer.parseInt(firstTimeStrs[0]);
		int firstM3 = Integer.parseInt(firstTimeStrs[1]);

		String[] secondTimeStrs = secondTime.split(":");
		int secondH3 = Integer.parseInt(secondTimeStrs[0]);
		int secondM3 = Integer.parseInt(secondTimeStrs[1]);

		// Only hours and minutes are compared, so 09:05 against 09:05:30 counts as at or after.
		boolean is_h_after = (firstH3 > secondH3);
		boolean is_h_same = (firstH3 == secondH3);
		boolean is_m_after = (firstM3 >= secondM3);

		isFirstAfterSecond = is_h_after || (is_h_same && is_m_after);

		return isFirstAfterSecond;
	}

	/**
	 * True when h:m is at or past the given time; any seconds field in the string is ignored.
	 */
	private boolean judgeAfter(int h, int m, String splitBeginTime) {
		boolean after = true;
		String[] split = splitBeginTime.split(":");
		int h1 = Integer.parseInt(split[0]);
		int m1 = Integer.parseInt(split[1]);
		boolean h_after = h > h1;
		boolean h_same = h == h1;
		boolean m_after = m >= m1;
		after = h_after || (h_same && m_after);

		return after;
	}

	/**
	 * True only when h:m is strictly earlier than the given time; an equal minute gives false.
	 */
	private boolean judgeBefore(int h, int m, String splitBeginTime) {
		boolean before = true;

		String[] split = splitBeginTime.split(":");
		int h1 = Integer.parseInt(split[0]);
		int m1 = Integer.parseInt(split[1]);
		boolean h_before = h < h1;
		boolean h_same = h == h1;
		boolean m_before = m < m1;
		before = h_before || (h_same && m_before);

		return before;
	}

	public Date getDateByStringDateAndTime(String curDate, String beginTime) {
		return getDateByString(new StringBuffer().append(curDate).append(" ").append(beginTime).toString());
	}

	/**
	 * Creates a new formatter on each call, because SimpleDateFormat keeps mutable parse state.
	 * Text that does not match the pattern prints a stack trace and returns null.
	 */
	private Date getDateByString(String str) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = simpleDateFormat.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
}
