package shine.shineplayer.phpsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import shine.shineplayer.BroadUtil;
import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.PlayerHost;
import shine.shineplayer.mqtt.MQTTInfoBean;
import shine.shineplayer.mqtt.MQTTManager;
import shine.shineplayer.server.MstarTimerAdjust;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.view.rolltext.ShineTextView;
import shine.shineplayer.view.video.VideoPlayerView;
import stubs.server.ServerStandIn;

/**
 * The manager controls that manager info (HTTP sync type 3, command 5049) carries, from the
 * player's start against the server stand-in. The windows are read in the device's zone; a test
 * moves the device's clock by moving that zone, then lets the 30 s poll of MstarTimerAdjust run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ManagerControlsTest {

    private static final String MAC = "A1B2C3D4E5F6";
    private static final File AUTO_ON_OFF = new File("/extdata/work/show/AutoOnOff.ini");
    private ServerStandIn server;
    private PlayerHost host;
    private HomeActivity home;
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void newProcess() throws Exception {
        // Each start is a new process: these singletons keep the first start's handlers.
        for (Field self : new Field[] {MstarTimerAdjust.class.getDeclaredField("Mstar_Timer_Adjust"),
                BroadUtil.class.getDeclaredField("SELF")}) {
            self.setAccessible(true);
            self.set(null, null);
        }
    }

    /** Starts the stand-in on the example without its task, serving managerInfo (or none), then the player. */
    private void start(String managerInfo) throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "tasks/1001.xml").delete();
        File info = new File(data, "managerinfo.xml");
        info.delete();
        if (managerInfo != null) {
            Files.write(info.toPath(), managerInfo.getBytes(StandardCharsets.UTF_8));
        }
        server = new ServerStandIn(data).start();
        host = new PlayerHost();
        home = host.start();
        assertTrue("connected", host.runUntil(() -> server.published(MAC).stream().anyMatch(p -> p.contains("\"action\":\"connected\"")), 20000));
    }

    @After
    public void stop() {
        MQTTManager mqtt = SocketServerService.mqttManager;
        if (mqtt != null) {
            // No sync or reconnect of this test's player may reach the next test's stand-in.
            mqtt.close();
            for (String name : new String[] {"disposable", "disLost"}) {
                Disposable d = (Disposable) field(mqtt, name);
                if (d != null) {
                    d.dispose();
                }
            }
        }
        if (server != null) {
            server.stop();
        }
        // nor its rolling text's timer add its window to the next test's screen
        if (host != null) {
            host.stop();
        }
        RxJavaPlugins.reset();
        MstarTimerAdjust.ftpdownSegmentXmls.clear();
        AUTO_ON_OFF.delete();
        // InfoUtil keeps the files dir of the class's first test: the next start finds no manager info.
        new File(InfoUtil.localManagerInfoXmlFilePath).delete();
        TimeZone.setDefault(zone);
    }

    /** MQTTManager's fields are the mqtt package's own. */
    private static Object field(Object of, String name) {
        try {
            Field f = of.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean acked(String eventNO, String id, long ms) {
        return host.runUntil(() -> server.published(MAC).stream().map(JSON::parseObject).anyMatch(j ->
                eventNO.equals(j.getString("eventNO")) && id.equals(j.getString("id"))), ms);
    }

    /** Manager info as command 5049 brings it, through the handler MQTTManager hands it to; then its acknowledgement. */
    private void command(String id, String common) {
        MQTTInfoBean bean = new MQTTInfoBean();
        bean.eventNO = "5049";
        bean.id = id;
        bean.msg = info(common);
        Message m = ((Handler) field(SocketServerService.mqttManager, "handler")).obtainMessage();
        m.obj = bean;
        m.sendToTarget();
        assertTrue("ack 5049 " + id, acked("5049", id, 10000));
    }

    private static String info(String common) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><shine><controls><common>" + common + "</common></controls></shine>";
    }

    private static String segment(int day, String open, String close, String extra) {
        return "<segment day=\"" + day + "\" open_time=\"" + open + "\" close_time=\"" + close + "\"" + extra + "/>";
    }

    /** The device's clock reads hour:mm now (same date for every hour asked in one test): its zone moves. */
    private static int clockAt(int hour) {
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** The next 30 s poll of MstarTimerAdjust, on the service's handler. */
    private void poll() {
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        host.run(300);
    }

    private static int logged(String part) {
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(part)).count();
    }

    /** Screen windows: inside today's window the screen opens (25), outside it closes (26): sound off. */
    @Test
    public void screenWindowsOpenAndCloseTheScreen() throws Exception {
        int today = clockAt(12);
        start(info("<screen_controls timestamp=\"1\">" + segment(today, "10:00", "14:00", "") + "</screen_controls>"));
        assertTrue("served manager info applied", host.runUntil(() -> logged("设置开屏") == 1, 15000));
        assertTrue(VideoPlayerView.isVoiceOpen);

        clockAt(16);
        poll();
        assertEquals(1, logged("设置关屏"));
        assertFalse("sound off with the screen", VideoPlayerView.isVoiceOpen);
        poll();
        assertEquals("closed once", 1, logged("设置关屏"));

        clockAt(12);
        poll();
        assertEquals(2, logged("设置开屏"));
        assertTrue(VideoPlayerView.isVoiceOpen);

        // New windows, none of them now (another day, and today's later one): closed at once.
        command("2", "<screen_controls timestamp=\"2\">" + segment((today + 1) % 7, "10:00", "14:00", "")
                + segment(today, "15:00", "23:00", "") + "</screen_controls>");
        assertTrue(host.runUntil(() -> logged("设置关屏") == 2, 5000));
        assertFalse(VideoPlayerView.isVoiceOpen);
    }

    /** Volume windows (manualVol 0): entering a window sets its volume, leaving it sets 0; manual volume (1). */
    @Test
    public void volumeWindowsSetTheVolume() throws Exception {
        int today = clockAt(12);
        // The device starts with the manager info it stored.
        File stored = new File(InfoUtil.localManagerInfoXmlFilePath);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), info("<manualVol timestamp=\"1\">0</manualVol><Volume_controls timestamp=\"1\">"
                + segment(today, "10:00", "14:00", " volume=\"40\"") + segment(today, "16:00", "20:00", " volume=\"80\"")
                + "</Volume_controls>").getBytes(StandardCharsets.UTF_8));
        start(null);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        assertTrue("40 % of 15", host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6, 5000));

        clockAt(14);
        poll();
        assertEquals("left the window", 0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        clockAt(17);
        poll();
        assertEquals("80 % of 15", 12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // New windows while the mode (manualVol, same timestamp) stays: they apply.
        command("3", "<manualVol timestamp=\"1\">0</manualVol><Volume_controls timestamp=\"2\">"
                + segment(today, "16:00", "20:00", " volume=\"60\"") + "</Volume_controls>");
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 9, 5000));

        // Manual volume, then a new manual volume under the same mode.
        command("4", "<manualVol timestamp=\"2\">1</manualVol><systemvolume timestamp=\"1\">20</systemvolume>");
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3, 5000));
        command("5", "<manualVol timestamp=\"2\">1</manualVol><systemvolume timestamp=\"2\">100</systemvolume>");
        assertTrue(host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 15, 5000));

        // An empty roll height beside it does not keep the new manual volume from applying.
        command("6", "<roll_height timestamp=\"1\"></roll_height><manualVol timestamp=\"2\">1</manualVol>"
                + "<systemvolume timestamp=\"3\">20</systemvolume>");
        assertTrue("20 % of 15", host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3, 5000));
    }

    private ShineTextView rollingText() {
        ShadowWindowManagerImpl wm = Shadow.extract(home.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof ShineTextView) {
                return (ShineTextView) v;
            }
        }
        return null;
    }

    private int textY() {
        ShineTextView text = rollingText();
        return text == null ? -1 : ((WindowManager.LayoutParams) text.getLayoutParams()).y;
    }

    /** Roll height: the rolling text (size 60) moves that high above the bottom; above the screen it goes to the top. */
    @Test
    public void rollHeightMovesTheRollingText() throws Exception {
        start(null);
        assertTrue("text at the bottom, 1080 - 60: " + textY(), host.runUntil(() -> textY() == 1020, 30000));

        command("2", "<roll_height timestamp=\"1\">100</roll_height>");
        assertTrue("1080 - 60 - 100: " + textY(), host.runUntil(() -> textY() == 920, 30000));
        command("3", "<roll_height timestamp=\"2\">2000</roll_height>");
        assertTrue("at the top: " + textY(), host.runUntil(() -> textY() == 0, 30000));

        // The same timestamp is no change: the text stays where it is.
        command("4", "<roll_height timestamp=\"2\">100</roll_height>");
        host.run(1000);
        assertEquals(0, textY());
    }

    /** Power-on time (c2 windows): outside them the next opening is set at once; inside, the close is scheduled. */
    @Test
    public void powerOnTimeFromC2Windows() throws Exception {
        // The code reads c2 times in GMT+08:00, the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        PlayerHost.minuteOfDay(2, 23 * 60 + 58);
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int tomorrow = (today + 1) % 7;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd ");
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DATE, 7);
        start(null);

        // Today's window has passed: off now, on at tomorrow's window.
        command("2", "<c2_controls timestamp=\"1\">" + sorted(segment(today, "00:00", "00:01", ""), today,
                segment(tomorrow, "08:00", "20:00", ""), tomorrow) + "</c2_controls>");
        assertTrue(host.runUntil(() -> logged("设置开机时间:" + day.format(next.getTime()) + "08:00:00") == 1, 5000));

        // Today all day runs on into tomorrow's window from 00:00: one close at its end, on again in a week.
        command("3", "<c2_controls timestamp=\"2\">" + sorted(segment(today, "00:00", "23:59", ""), today,
                segment(tomorrow, "00:00", "12:00", ""), tomorrow) + "</c2_controls>");
        assertTrue(host.runUntil(() -> logged("close Time:" + day.format(next.getTime()) + "12:00:00,open Time:"
                + day.format(week.getTime()) + "00:00:00") == 1, 5000));
    }

    /** Segments in the order of their days, as the server lists them. */
    private static String sorted(String a, int dayA, String b, int dayB) {
        return dayA < dayB ? a + b : b + a;
    }

    /** Daily reboot: AutoOnOff.ini's time, read at start when no manager info is stored, and with all-day c2 windows. */
    @Test
    public void dailyRebootFromAutoOnOffIni() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        PlayerHost.minuteOfDay(0, 23 * 60 + 57);
        AUTO_ON_OFF.getParentFile().mkdirs();
        // far enough ahead that a start on a busy machine has read it before
        Files.write(AUTO_ON_OFF.toPath(), time.format(new Date(System.currentTimeMillis() + 20000)).getBytes(StandardCharsets.UTF_8));
        start(null);
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("cleaning notice at the ini time", host.runUntil(() -> shadowOf(notifications).size() == 1, 40000));
        Notification notice = shadowOf(notifications).getNotification(1);
        assertEquals("系统定时清理中，感谢配合~！", shadowOf(notice).getContentTitle());
        // The reboot is a root command, which this host has no shell for.
        assertTrue(host.runUntil(() -> logged("RootCommand failed: reboot") == 1, 15000));

        // All-day c2 windows are no control: the ini's reboot stands.
        Files.write(AUTO_ON_OFF.toPath(), time.format(new Date(System.currentTimeMillis() + 10000)).getBytes(StandardCharsets.UTF_8));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        command("2", "<c2_controls timestamp=\"1\">" + segment(today, "00:00", "23:59", "") + "</c2_controls>");
        assertTrue(host.runUntil(() -> logged("RootCommand failed: reboot") == 2, 25000));
        assertNotNull(shadowOf(notifications).getNotification(1));
    }
}
