package shine.shineplayer.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.PlayerHost;
import shine.shineplayer.ftpdownload.FtpDownloadService;
import shine.shineplayer.play.ElementPlayerImpl;
import shine.shineplayer.server.MstarTimerAdjust;
import shine.shineplayer.server.SocketServerService;
import stubs.server.ServerStandIn;

/**
 * The jobs the management server drives, from the player's start against the server
 * stand-in on loopback. Commands behind the licence gate go through the handler MQTTManager hands
 * its messages to, as messageArrived does; the stand-in's licence always refuses.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ServerJobsTest {

    private static final String MAC = "A1B2C3D4E5F6";
    private ServerStandIn server;
    private PlayerHost host;
    private HomeActivity home;
    private final TimeZone zone = TimeZone.getDefault();

    /** Starts the stand-in on data, then the player, and waits for its announcement. */
    private void start(File data) throws Exception {
        server = new ServerStandIn(data).start();
        host = new PlayerHost();
        home = host.start();
        // InfoUtil keeps the files dir of the class's first test.
        PlayerHost.registerDisk(new File(InfoUtil.localMainDir));
        assertNotNull("connected", await("\"action\":\"connected\"", 20000));
    }

    @After
    public void stop() {
        // No sync or reconnect of this test's player may reach the next test's stand-in.
        if (host != null) {
            host.stop();
        }
        if (server != null) {
            server.stop();
        }
        RxJavaPlugins.reset();
        // InfoUtil keeps the files dir of the class's first test: the next start finds no stored
        // tasks, nor download windows.
        PlayerHost.clearStoredFiles();
        TimeZone.setDefault(zone);
    }

    /** The first publication of the player containing every part, waiting up to ms. */
    private String await(String part, long ms) {
        String[] found = new String[1];
        host.runUntil(() -> {
            for (String p : server.published(MAC)) {
                if (p.contains(part)) {
                    found[0] = p;
                    return true;
                }
            }
            return false;
        }, ms);
        return found[0];
    }

    private boolean acked(String eventNO, String id, long ms) {
        return host.runUntil(() -> server.published(MAC).stream().map(JSON::parseObject).anyMatch(j ->
                eventNO.equals(j.getString("eventNO")) && id.equals(j.getString("id")) && "00".equals(j.getString("msg"))), ms);
    }

    /** A command as MQTTManager.messageArrived passes it on. */
    private void send(String eventNO, String id, String msg) {
        MQTTInfoBean bean = new MQTTInfoBean();
        bean.eventNO = eventNO;
        bean.id = id;
        bean.msg = msg;
        Message m = SocketServerService.mqttManager.handler.obtainMessage();
        m.obj = bean;
        m.sendToTarget();
    }

    /** A command, then its acknowledgement. */
    private void command(String eventNO, String id, String msg) {
        send(eventNO, id, msg);
        assertTrue("ack " + eventNO, acked(eventNO, id, 10000));
    }

    /** TLS connect with the asset certificates, announce, and a reconnect 60 s after a loss. */
    @Test
    public void connectsAnnouncesAndReconnects() throws Exception {
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        File data = ServerStandIn.exampleCopy();
        start(data);
        JSONObject hello = JSON.parseObject(await("\"action\":\"connected\"", 0));
        assertEquals(MAC, hello.getString("mac"));
        assertTrue(hello.containsKey("ip"));
        assertTrue(server.connectedClients().contains(MAC));

        server.stop();
        assertTrue(host.runUntil(() -> !SocketServerService.mqttManager.client.isConnected(), 10000));
        server = new ServerStandIn(data).start();
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        host.run(1500);
        assertTrue(server.connectedClients().isEmpty());
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        assertNotNull("reconnected", await("\"action\":\"connected\"", 15000));
    }

    /** The stand-in's licence refuses: stored tasks are wiped and no command topic is subscribed. */
    @Test
    public void licenceRefusalWipesTasksAndStopsPlayback() throws Exception {
        File data = ServerStandIn.exampleCopy();
        String task = new String(Files.readAllBytes(new File(data, "tasks/1001.xml").toPath()), "UTF-8");
        new File(data, "tasks/1001.xml").delete();
        File stored = new File(InfoUtil.localXmlFileDir, "1001.xml");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), task.getBytes("UTF-8"));
        start(data);
        assertTrue("stored task wiped", host.runUntil(() -> !stored.exists(), 10000));
        server.publishCommand(MAC, "5003", "1", "");
        host.run(2000);
        assertNull("command topic not subscribed", await("\"eventNO\":\"5003\"", 0));
    }

    /** A stored text is wiped with the tasks, and it no longer rolls. */
    @Test
    public void licenceRefusalStopsStoredTexts() throws Exception {
        File data = ServerStandIn.exampleCopy();
        File text = new File(InfoUtil.localXmlTextDir, "2001.xml");
        text.getParentFile().mkdirs();
        Files.move(new File(data, "texts/2001.xml").toPath(), text.toPath());
        start(data);
        assertTrue("stored text wiped", host.runUntil(() -> !text.exists(), 10000));
        host.run(5000);
        assertNull("text rolls", home.elementManager.textFrameLayout);
    }

    /** The HTTP sync starts, stops and deletes tasks and texts and applies manager info. */
    @Test
    public void httpSyncStartsStopsAndDeletes() throws Exception {
        File data = ServerStandIn.exampleCopy();
        start(data);
        assertTrue(acked("3500", "", 15000));
        assertTrue(acked("3001", "1001", 5000));
        assertTrue(acked("3101", "2001", 5000));
        assertTrue(acked("5049", "1", 5000));
        File task = new File(InfoUtil.localXmlFileDir, "1001.xml");
        File text = new File(InfoUtil.localXmlTextDir, "2001.xml");
        assertTrue("task downloaded and published", host.runUntil(task::exists, 20000));
        assertTrue(text.exists());
        assertTrue(host.runUntil(() -> new File(InfoUtil.localManagerInfoXmlFilePath).exists(), 5000));

        new File(data, "tasks/1001.stop").createNewFile();
        new File(data, "texts/2001.stop").createNewFile();
        host.run(5000);
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_CHANGE_NETINFO);
        assertTrue(acked("3002", "1001", 10000));
        assertTrue(acked("3102", "2001", 5000));
        assertFalse(task.exists());
        assertFalse(text.exists());

        new File(data, "tasks/1001.xml").delete();
        host.run(5000);
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_CHANGE_NETINFO);
        assertTrue(acked("3003", "1001", 10000));
        assertFalse(new File(InfoUtil.localXmlTempFileDir, "1001.xml").exists());
    }

    /** Each command through the MQTT handler, its effect and its acknowledgement; reports. */
    @Test
    public void commandsAreCarriedOutAndAcknowledged() throws Exception {
        File data = ServerStandIn.exampleCopy();
        String task = new ServerStandIn(data).commandMessage("3001", "1001");
        String text = new ServerStandIn(data).commandMessage("3101", "2001");
        new File(data, "tasks/1001.xml").delete();
        new File(data, "texts/2001.xml").delete();
        start(data);
        assertTrue(acked("3500", "", 15000));

        command("3001", "1001", task);
        assertTrue(new File(InfoUtil.localXmlTempFileDir, "1001.xml").exists());
        command("3101", "2001", text);
        assertTrue(new File(InfoUtil.localXmlTextDir, "2001.xml").exists());
        command("3102", "2001", "");
        assertFalse(new File(InfoUtil.localXmlTextDir, "2001.xml").exists());
        command("3002", "1001", "");
        command("3003", "1001", "");
        assertFalse(new File(InfoUtil.localXmlTempFileDir, "1001.xml").exists());
        command("3500", "", "3500|" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        command("3501", "", "");
        for (String e : new String[] {"3201", "3202", "3203", "3204", "5003"}) {
            command(e, "", "hello");
        }
        command("3601", "", "/media/example.png");
        command("3602", "", "/media/example.png");
        assertTrue(host.runUntil(() -> new File(InfoUtil.localMainDir, "custom.jpg").exists()
                && new File(InfoUtil.localMainDir, "third_party_bootvideo.mp4").exists(), 10000));
        command("5049", "1", new ServerStandIn(ServerStandIn.exampleCopy()).commandMessage("5049", "1"));
        command("5721", "", ""); // its upload: TransferTest.uploads

        send("1001", "", "");
        assertNotNull("download report", await("\"eventNO\":\"1001\"", 5000));
        send("1002", "", "");
        assertNotNull("disk report", await("\"eventNO\":\"1002\"", 5000));
        int posts = server.posts("/admin/open/shinedevice/getrealtimemonitoring").size();
        send("1020", "", "");
        assertTrue("play report", host.runUntil(() -> server.posts("/admin/open/shinedevice/getrealtimemonitoring").size() > posts, 5000));

        // a page may publish on a topic of its own, and subscribe to one
        ElementPlayerImpl.Callobject page = home.elementManager.getElementPlayer().new Callobject();
        page.sendMqtt("/0102/0001/shinemds/" + MAC + "/pub", "from the page");
        assertNotNull(server.awaitPublished(MAC, "from the page", 5000));
        assertTrue(page.subscribeToTopic("/play1/topic"));
        assertTrue(page.disSubscribeToTopic("/play1/topic"));
    }

    /** A task commanded after today's last download window has closed waits for the next window. */
    @Test
    public void downloadAfterTodaysLastWindowWaits() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        int minutes = PlayerHost.minuteOfDay(2, 24 * 60); // today's window closes a minute before now
        Calendar now = Calendar.getInstance();
        File data = ServerStandIn.exampleCopy();
        String task = new ServerStandIn(data).commandMessage("3001", "1001");
        new File(data, "tasks/1001.xml").delete();
        start(data);
        assertTrue(acked("5049", "1", 15000));
        assertTrue(host.runUntil(() -> !new File(InfoUtil.localManagerInfoXmlTempFilePath).exists(), 5000));
        String close = String.format("%02d:%02d", (minutes - 1) / 60, (minutes - 1) % 60);
        command("5049", "2", String.format("<shine><controls><common><ftp_controls timestamp=\"2\"><segment day=\"%d\""
                + " open_time=\"00:00\" close_time=\"%s\"/></ftp_controls></common></controls></shine>",
                now.get(Calendar.DAY_OF_WEEK) - 1, close));
        assertTrue(host.runUntil(() -> MstarTimerAdjust.ftpdownSegmentXmls.stream().anyMatch(w -> close.equals(w.closeTime)), 5000));
        command("3001", "1001", task);
        assertTrue("waits", host.runUntil(() -> FtpDownloadService.dlmap.get("1001") != null, 10000));
        FtpDownloadService.dlmap.remove("1001").timer.cancel();
        assertFalse(new File(InfoUtil.localXmlFileDir, "1001.xml").exists());
        command("3003", "1001", ""); // the next test's player finds no waiting task
    }

    /** Manager info applies manual volume, and a closed FTP window moves the download to the next day with a window. */
    @Test
    public void managerControlsApply() throws Exception {
        // The device's zone, in which FtpDownloadService reads download times.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        int minutes = PlayerHost.minuteOfDay(2, 23 * 60 + 59);
        Calendar now = Calendar.getInstance();
        String close = String.format("%02d:%02d", (minutes - 1) / 60, (minutes - 1) % 60);
        String day = String.valueOf(now.get(Calendar.DAY_OF_WEEK) - 1);
        File data = ServerStandIn.exampleCopy();
        new File(data, "tasks/1001.xml").delete();
        start(data);
        assertTrue(acked("5049", "1", 15000));
        assertTrue(host.runUntil(() -> !new File(InfoUtil.localManagerInfoXmlTempFilePath).exists(), 5000));

        // A task downloading now, as FtpDownloadService marks it.
        String downloading = SocketServerService.taskId;
        SocketServerService.taskId = "1001";
        try {
            command("5049", "2", "<shine><controls><common>"
                    + "<systemvolume timestamp=\"2\">40</systemvolume><manualVol timestamp=\"2\">1</manualVol>"
                    + "<ftp_controls timestamp=\"2\"><segment day=\"" + day + "\" open_time=\"00:00\" close_time=\""
                    + close + "\"/></ftp_controls></common></controls></shine>");
            AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
            assertTrue("volume 40 %", host.runUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6, 5000));
            // Today's only window has closed: the download restarts at the next day that has a
            // window, this weekday next week.
            assertTrue(host.runUntil(() -> FtpDownloadService.dlmap.get("1001") != null, 5000));
            FtpDownloadService.dlInfo restart = FtpDownloadService.dlmap.remove("1001");
            restart.timer.cancel();
            Calendar next = Calendar.getInstance();
            next.add(Calendar.DAY_OF_MONTH, 7);
            assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(next.getTime()) + " 00:00:00", restart.dlstartTime);
        } finally {
            SocketServerService.taskId = downloading;
        }
    }
}
