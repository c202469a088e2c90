package shine.shineplayer.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.ftpdownload.FtpDownloadService;

/**
 * The rules the playback jobs rest on: reading a task file, and the date, weekday and time
 * windows that decide whether a task plays. The clock's zone is set so that it reads 12:00 now.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayRulesTest {

    private TimeZone zone;
    private final JudgePlayUtil judge = JudgePlayUtil.getInstance();

    @Before
    public void noon() {
        zone = TimeZone.getDefault();
        long ms = System.currentTimeMillis() % (24 * 3600000L);
        long offset = 12 * 3600000L - ms;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 12 * 3600000L ? offset - 24 * 3600000L : offset), "play1"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(zone);
    }

    private static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static JudgeTaskState state(int repeat, String startdate, String starttime, String stopdate, String stoptime) {
        JudgeTaskState s = new JudgeTaskState();
        s.repeat = repeat;
        s.startdate = startdate;
        s.starttime = starttime;
        s.stopdate = stopdate;
        s.stoptime = stoptime;
        s.weekStateList = new ArrayList<>(Collections.nCopies(7, "1"));
        return s;
    }

    @Test
    public void taskFileIsReadAndScaledToTheScreen() throws Exception {
        HomeActivity.realXSize = 1920;
        HomeActivity.realYSize = 1080;
        TaskXml task = new ParseXmlUtil().parserLocalFile(new File("src/test/data/play1/rules/103.xml"));

        // type 1 with pri 10 is a rebase task; missing attributes take their defaults.
        assertEquals(4, task.type);
        assertEquals("103", task.playId);
        assertEquals("0", task.lastlogin);
        assertEquals(1, task.distribution);
        assertEquals(0, task.orderno);
        // repeat 2: the cycle runs Monday to Sunday, the list Sunday to Saturday.
        assertEquals(Arrays.asList("0", "1", "1", "1", "1", "1", "0"), task.judgeTaskState.weekStateList);
        assertArrayEquals(new String[] {"08:00", "12:00", "13:00", "18:00"}, task.judgeTaskState.taskIntervalStrs);

        TemplateXml a = task.templateXmls.get(0);
        TemplateXml b = task.templateXmls.get(1);
        assertEquals(1, b.id);
        assertEquals(9, b.life);
        assertNull(b.tempIntervalStrs);
        assertEquals("/play1/bg1.png", a.background);
        // The logo is scaled by 1920/1280 and carries the task's stamp and id.
        assertEquals(960, a.logXml.logox);
        assertEquals(540, a.logXml.logoy);
        assertEquals("0", a.logXml.taskStamp);
        assertEquals("103", a.logXml.taskId);

        // The empty region is dropped; the zero-size audio region is marked; sizes are scaled.
        assertEquals(2, a.regionXmls.size());
        assertTrue(a.regionXmls.get(0).zeroRegionFlag);
        RegionXml main = a.regionXmls.get(1);
        assertEquals(1, main.id);
        assertEquals(1, main.plies);
        assertEquals(Arrays.asList(540, 960, 960, 540), Arrays.asList(main.top, main.left, main.width, main.height));
        assertEquals(1, a.regionFlagId);
        assertFalse(a.needBgScale);
        ElementXml image = main.elementXmls.get(0);
        assertEquals("54096096054020", image.eleTag);
        assertEquals("12", image.anim);
        assertEquals(3, image.life);
        assertEquals(960, image.elementLayoutParams.leftMargin);
        assertTrue(image.signEleId > a.regionXmls.get(0).elementXmls.get(0).signEleId);
        assertEquals(15, b.regionXmls.get(0).elementXmls.get(0).type);
    }

    @Test
    public void badTaskFilesAreRefused() throws Exception {
        String[] bad = {
            // no type
            "<shine><tasks><task id='1' pri='1'><template width='10' height='10' background='/b'/></task></tasks></shine>",
            // no template
            "<shine><tasks><task id='1' type='1' pri='1'></task></tasks></shine>",
            // root child other than tasks
            "<shine><other/></shine>",
        };
        File f = File.createTempFile("task", ".xml");
        for (String xml : bad) {
            Files.write(f.toPath(), xml.getBytes("UTF-8"));
            try {
                new ParseXmlUtil().parserLocalFile(f);
                fail(xml);
            } catch (Exception expected) {
            }
        }
        Files.write(f.toPath(), "<shine><tasks></tasks></shine>".getBytes("UTF-8"));
        assertNull(new ParseXmlUtil().parserLocalFile(f));
        // An element with a fractional life spoils only its own region; the region after it is still read.
        Files.write(f.toPath(), ("<shine><tasks><task id='1' type='1' pri='1'><template width='10' height='10'>"
                + "<region top='0' left='0' width='10' height='10'><element type='20' src='/a' life='2.5'/></region>"
                + "<region top='0' left='0' width='10' height='10'><element type='20' src='/b' life='3'/></region>"
                + "</template></task></tasks></shine>").getBytes("UTF-8"));
        TemplateXml t = new ParseXmlUtil().parserLocalFile(f).templateXmls.get(0);
        assertEquals(2, t.regionXmls.size());
        assertEquals("/b", t.regionXmls.get(1).elementXmls.get(0).src);
        f.delete();
    }

    @Test
    public void timeOfDayWindows() {
        assertEquals(JudgePlayUtil.SET_TIME_DURING, judge.judgeDuring("11:00", "13:00"));
        // The start minute counts, the end minute does not; seconds are ignored.
        assertEquals(JudgePlayUtil.SET_TIME_DURING, judge.judgeDuring("12:00:59", "12:01"));
        assertEquals(JudgePlayUtil.SET_TIME_BEFORE, judge.judgeDuring("11:00", "12:00"));
        assertEquals(JudgePlayUtil.SET_TIME_AFTER, judge.judgeDuring("12:01", "13:00"));
        // A window over midnight never holds.
        assertEquals(JudgePlayUtil.SET_TIME_AFTER, judge.judgeDuring("22:00", "13:00"));
        assertTrue(judge.judgeAfterCurTime("12:01"));
        assertFalse(judge.judgeAfterCurTime("12:00"));
        assertTrue(judge.judgeFirstAfterSecondTime("10:05", "10:05"));
        assertFalse(judge.judgeFirstAfterSecondTime("10:05", "10:06"));
    }

    @Test
    public void dateAndWeekdayWindows() {
        String today = day(0), yesterday = day(-1), tomorrow = day(1);
        int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;

        // Without repeat, start and stop are instants.
        assertTrue(judge.judgeDateTimeAndWeek(state(0, yesterday, "12:00:00", today, "12:30:00")));
        assertFalse(judge.judgeDateTimeAndWeek(state(0, yesterday, "12:00:00", today, "11:59:00")));
        assertFalse(judge.judgeDateTimeAndWeek(state(0, today, "12:30:00", tomorrow, "00:00:00")));
        // Repeating: the dates are whole days and the times a daily window.
        assertTrue(judge.judgeDateTimeAndWeek(state(1, today, "11:00:00", today, "13:00:00")));
        assertFalse(judge.judgeDateTimeAndWeek(state(1, yesterday, "13:00:00", tomorrow, "14:00:00")));
        assertFalse(judge.judgeDateTimeAndWeek(state(1, tomorrow, "11:00:00", tomorrow, "13:00:00")));
        // A weekday switched off stops it, whatever the dates.
        JudgeTaskState off = state(2, yesterday, "11:00:00", tomorrow, "13:00:00");
        off.weekStateList.set(weekday, "0");
        assertFalse(judge.judgeDateTimeAndWeek(off));
        assertFalse(judge.judgeDateAndWeek(off));
        off.weekStateList.set(weekday, "1");
        assertTrue(judge.judgeDateAndWeek(off));

        // Intervals (in pairs) replace the daily window for repeating tasks; none means all day.
        JudgeTaskState intervals = state(1, yesterday, "00:00:00", tomorrow, "00:01:00");
        assertTrue(judge.judgeTime(intervals));
        intervals.taskIntervalStrs = new String[] {"08:00", "09:00", "11:30", "12:30"};
        assertTrue(judge.judgeTime(intervals));
        intervals.taskIntervalStrs = new String[] {"08:00", "09:00", "13:00", "18:00"};
        assertFalse(judge.judgeTime(intervals));

        // Texts: whole days, then a daily window.
        assertTrue(judge.judgeTextState(today, "11:00:00", today, "12:01:00"));
        assertFalse(judge.judgeTextState(today, "12:01:00", today, "13:00:00"));
        assertEquals(JudgePlayUtil.SET_TIME_DURING, judge.judgeFtpDownState(yesterday + " 00:00:00", tomorrow + " 00:00:00"));
        assertEquals(JudgePlayUtil.SET_TIME_AFTER, judge.judgeFtpDownState(tomorrow + " 00:00:00", tomorrow + " 01:00:00"));
        assertEquals(JudgePlayUtil.SET_TIME_BEFORE, judge.judgeFtpDownState(yesterday + " 00:00:00", yesterday + " 01:00:00"));
        assertEquals(JudgePlayUtil.SET_TIME_BEFORE, judge.judgeDateBeforeOrAfter(yesterday + " 00:00:00"));
        assertTrue(judge.judgeDateTimeDuring(yesterday + " 23:00:00", today + " 12:01:00"));
        // A date that does not parse is outside every window.
        assertFalse(judge.judgeDateTimeAndWeek(state(0, "2020/01/01", "00:00:00", tomorrow, "00:00:00")));
        assertEquals(JudgePlayUtil.SET_TIME_OTHER, judge.judgeFtpDownState("2020/01/01", tomorrow + " 00:00:00"));
        assertEquals(-2, new FtpDownloadService().judgeFtpDownState("2020/01/01", tomorrow + " 00:00:00"));
    }
}
