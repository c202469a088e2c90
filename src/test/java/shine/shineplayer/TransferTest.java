package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import shine.shineplayer.ftp.FtpBean;
import shine.shineplayer.ftpdownload.FtpDownloadService;
import shine.shineplayer.meeting.MD5;
import shine.shineplayer.play.ElementPlayerImpl;
import shine.shineplayer.server.MediaServiceImpl;
import shine.shineplayer.server.SocketServerService;
import shine.shineplayer.update.UpdateThread;
import stubs.server.ServerStandIn;

/**
 * Transfers between the player and the server stand-in: task download, page downloads,
 * uploads, the low-space report and the self-update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class TransferTest {

    private final PlayerHost host = new PlayerHost();
    private ServerStandIn server;
    private HomeActivity home;
    /** The JavaScript the player ran in its web element, in order. */
    private List<String> js = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stopServer() throws Exception {
        // No sync or reconnect of this test's player may reach the next test's stand-in.
        host.stop();
        if (server != null) {
            server.stop();
        }
        PlayerHost.clearStoredFiles();
        TimeZone.setDefault(zone);
    }

    private void start(File data) throws Exception {
        start(data, 0);
    }

    /** Starts the stand-in serving data (FTP at that many bytes per second, 0 for no limit), then the player. */
    private void start(File data, int ftpRate) throws Exception {
        server = new ServerStandIn(data);
        server.ftpRate = ftpRate;
        server.start();
        home = host.start();
        // InfoUtil keeps the folders of the class's first player.
        PlayerHost.registerDisk(new File(InfoUtil.localMainDir));
    }

    /** The task the HTTP sync brings is downloaded with progress on screen, then plays. */
    @Test
    public void taskDownload() throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "texts/2001.xml").delete();
        bigImage(data, "media/big.png");
        replace(new File(data, "tasks/1001.xml"), "switcheffect=\"0\"/>",
                "switcheffect=\"0\"/><element type=\"20\" src=\"/media/big.png\" life=\"60\" switcheffect=\"0\"/>");
        start(data, 150_000);

        assertTrue("progress shown", runUntil(40_000, () -> textOnScreen("当前下载：big.png") != null));
        String progress = textOnScreen("当前下载：");
        assertTrue(progress, progress.contains("任务名称：example") && progress.contains("元素个数："));
        assertTrue("task plays", runUntil(20_000, () -> home.elementManager.taskMaps.containsKey("1001")));
        host.save(host.screen(), new File("target/screens/transfer-task.png"));
        File media = new File(InfoUtil.localMainDir, "boot/data/media");
        assertEquals(new File(data, "media/big.png").length(), new File(media, "big.png").length());
        // the region's scaled copy of a file the download already had is made as it plays, on a thread of its own
        assertTrue(Arrays.toString(media.list()), runUntil(10_000, () -> new File(media, "1920x1080_example.png").isFile()));
        assertFalse(new File(media, "big.png.temp").exists());
        assertTrue(new File(InfoUtil.localXmlFileDir, "1001.xml").isFile());
        assertTrue("progress taken down", textOnScreen("当前下载：") == null);
    }

    /**
     * The task download's rules: a file whose MD5 differs is dropped and the task is queued again and fetched
     * again; the progress shows each file of a task, not only the first.
     */
    @Test
    public void taskDownloadRules() throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "tasks/1001.xml").delete();
        new File(data, "texts/2001.xml").delete();
        byte[] later = Files.readAllBytes(new File(data, "media/example.png").toPath());
        Files.write(new File(data, "media/retry.png").toPath(), "not yet".getBytes(StandardCharsets.UTF_8));
        start(data);
        // The sync after the MQTT connect would stop a task the server does not list: let it pass.
        assertTrue(runUntil(30_000, () -> !server.posts("/admin/open/shinemission/updatepublishmission").isEmpty()));
        host.run(2000);
        List<String> shown = new ArrayList<>();
        MediaServiceImpl progress = new MediaServiceImpl(new Handler(Looper.getMainLooper(), m -> {
            shown.add(m.what + ":" + ((FtpBean) m.obj).persent);
            return true;
        }));
        progress.updateFtpDisPlayPersent(2, 1, "a.png.temp", 3, "two files");
        progress.updateFtpDisPlayPersent(2, 1, "a.png.temp", 3, "two files");
        progress.updateFtpDisPlayPersent(2, 2, "b.png.temp", 3, "two files");
        host.run(100);
        assertEquals(Arrays.asList("2:a.png.temp", "2:b.png.temp"), shown);

        String task = "<shine><tasks><task id=\"1002\" name=\"retry\" lastlogin=\"20200101000000\" type=\"1\" pri=\"1\""
                + " repeat=\"0\" cycle=\"1111111\" startdate=\"2020-01-01\" starttime=\"00:00:00\" stopdate=\"2099-12-31\""
                + " stoptime=\"23:59:59\" dl_starttime=\"2020-01-01 00:00:00\" dl_stoptime=\"2099-12-31 23:59:59\""
                + " dl_priority=\"1\"><template id=\"1\" width=\"1920\" height=\"1080\" life=\"60\""
                + " background=\"/media/retry.png\" bgmd5=\"" + md5(later) + "\"><region top=\"0\" left=\"0\""
                + " width=\"1920\" height=\"1080\"><element type=\"20\" src=\"/media/retry.png\" md5=\"" + md5(later)
                + "\" life=\"60\" switcheffect=\"0\"/></region></template></task></tasks></shine>";
        service().receiveMessage("3001", "1002", gzipBase64(task), "");
        File media = new File(InfoUtil.localMainDir, "boot/data/media");
        assertTrue("queued again", runUntil(20_000, () -> BroadUtil.dlOrderList.stream().anyMatch(o -> o.id.equals("1002"))));
        assertFalse(new File(media, "retry.png").exists());
        assertFalse(new File(media, "retry.png.temp").exists());
        assertFalse(new File(InfoUtil.localXmlFileDir, "1002.xml").exists());

        Files.write(new File(data, "media/retry.png").toPath(), later);
        assertTrue("fetched again", runUntil(60_000, () -> home.elementManager.taskMaps.containsKey("1002")));
        assertEquals(md5(later), MD5.getMd5ByFile(new File(media, "retry.png")));

    }

    /**
     * The task download in download windows (5049): a download whose window closes runs on to its end and fails;
     * nothing is fetched until a window opens again, then it is, and so is a task commanded then.
     */
    @Test
    public void downloadCutByItsWindowGoesOnInTheNext() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // the zone FtpDownloadService reads download times in
        int minutes = PlayerHost.minuteOfDay(2, 23 * 60 + 50);
        String window = "<shine><controls><common><ftp_controls timestamp=\"%s\"><segment day=\""
                + (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1)
                + "\" open_time=\"00:00\" close_time=\"%s\"/></ftp_controls></common></controls></shine>";
        File data = ServerStandIn.exampleCopy();
        new File(data, "texts/2001.xml").delete();
        File task = new File(data, "tasks/1001.xml");
        File later = new File(data, "tasks/1003.xml");
        Files.write(later.toPath(), Files.readAllBytes(task.toPath()));
        replace(later, "1001", "1003");
        String command = new ServerStandIn(data).commandMessage("3001", "1003");
        later.delete();
        bigImage(data, "media/big.png");
        replace(task, "src=\"/media/example.png\"", "src=\"/media/big.png\"");
        start(data, 40_000);
        File temp = new File(InfoUtil.localMainDir, "boot/data/media/big.png.temp");
        assertTrue("downloading", runUntil(40_000, () -> temp.length() > 0));
        service().receiveMessage("5049", "2", String.format(window, 2, String.format("%02d:%02d", (minutes - 1) / 60, (minutes - 1) % 60)), "");
        assertTrue("stopped", runUntil(5000, () -> FtpDownloadService.dlmap.get("1001") != null));
        host.run(1000);
        // the file changes on the server as it comes: the round fails whichever way the stop's
        // closing of the connection meets the end of the transfer
        Path big = new File(data, "media/big.png").toPath();
        byte[] original = Files.readAllBytes(big);
        byte[] changed = new byte[original.length];
        Arrays.fill(changed, (byte) 1);
        Files.write(big, changed);
        assertTrue("failed and queued", runUntil(60_000, () -> BroadUtil.dlOrderList.stream().anyMatch(o -> o.id.equals("1001"))));
        assertTrue("queue moved on", runUntil(30_000, () -> BroadUtil.dlOrderList.isEmpty() && !FtpDownloadService.downFlg));
        File published = new File(InfoUtil.localXmlFileDir, "1001.xml");
        assertFalse("fetched outside the windows", published.exists());
        Files.write(big, original);
        service().receiveMessage("5049", "3", String.format(window, 3, "23:59"), "");
        assertTrue("fetched in the next window", runUntil(60_000, published::exists));
        service().receiveMessage("3001", "1003", command, "");
        assertTrue("commanded then, fetched", runUntil(40_000, () -> new File(InfoUtil.localXmlFileDir, "1003.xml").exists()));
    }

    /** 3501 clear all: the stored task and its media are removed and playback stops at once. */
    @Test
    public void clearAllStopsPlayback() throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "texts/2001.xml").delete();
        start(data);
        assertTrue("task plays", runUntil(30_000, () -> home.elementManager.taskMaps.containsKey("1001")));
        host.run(2000);
        service().receiveMessage("3501", "", "", "");
        assertTrue("no-task screen", runUntil(3000, () -> textOnScreen("多媒体终端暂无可播放任务！") != null));
        assertFalse(new File(InfoUtil.localXmlFileDir, "1001.xml").exists());
        assertFalse(new File(InfoUtil.localMainDir, "boot/data/media/example.png").exists());
    }

    /** A file missing for rounds comes at the round after it is put there: failed rounds close their FTP connections. */
    @Test
    public void failedRoundsCloseTheirConnections() throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "texts/2001.xml").delete();
        File png = new File(data, "media/example.png");
        File aside = new File(data, "example.png");
        Files.move(png.toPath(), aside.toPath());
        start(data);
        // 14 logins that found no file: were they left open, the FTP stand-in's limit of ten would be reached
        assertTrue(runUntil(150_000, () -> ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains("未找到文件:/media")).count() >= 14));
        Files.move(aside.toPath(), png.toPath());
        assertTrue("fetched", runUntil(40_000, () -> home.elementManager.taskMaps.containsKey("1001")));
    }

    /** A download that finds too little room reports the low space to the server. */
    @Test
    public void lowSpaceReport() throws Exception {
        File data = ServerStandIn.exampleCopy();
        start(data);
        ShadowStatFs.registerStats(new File(InfoUtil.localMainDir), 1000, 10, 10);
        assertTrue(runUntil(30_000, () -> !server.posts("/interface/xmlparam/uploadspaceuse.php").isEmpty()));
        Map<String, String> report = server.posts("/interface/xmlparam/uploadspaceuse.php").get(0);
        assertEquals(InfoUtil.macAddress, report.get("mac"));
        assertEquals("1001", report.get("taskId"));
        assertEquals(InfoUtil.localMainDir + "boot/data", report.get("data"));
        assertEquals("0.00M", report.get("value"));
        assertFalse(new File(InfoUtil.localXmlFileDir, "1001.xml").exists());
    }

    /**
     * A newer version on the FTP stand-in downloads the APK, checks its MD5 and opens the
     * installer through the FileProvider; an APK whose MD5 differs is deleted and reported.
     */
    @Test
    public void selfUpdate() throws Exception {
        File data = ServerStandIn.exampleCopy();
        byte[] apk = "an APK of version 21".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data, "UpgradeAndroidApp/tv/shineplayer.apk").toPath(), apk);
        Files.write(new File(data, "UpgradeAndroidApp/tv/version").toPath(),
                ("version=21\nmd5=" + md5(apk) + "\n").getBytes(StandardCharsets.UTF_8));
        // What Android reads from the archive and the installed package: the same package and signer.
        Signature signer = new Signature("0102030405");
        ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
        pm.getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] {signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = host.app.getPackageName();
        archive.signatures = new Signature[] {signer};
        pm.setPackageArchiveInfo(InfoUtil.localUpdate + "shinePlayer.apk", archive);
        start(data);

        Intent[] install = new Intent[1];
        assertTrue(runUntil(30_000, () -> !host.started.isEmpty()));
        install[0] = host.started.get(0);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        assertEquals("shine.shineplayer.fileprovider", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(md5(apk), MD5.getMd5ByFile(new File(InfoUtil.localUpdate, "shinePlayer.apk")));

        Files.write(new File(data, "UpgradeAndroidApp/tv/version").toPath(),
                "version=21\nmd5=00000000000000000000000000000000\n".getBytes(StandardCharsets.UTF_8));
        List<String> said = new ArrayList<>();
        new UpdateThread(home, new Handler(Looper.getMainLooper(), m -> {
            said.add(m.what + ":" + m.obj);
            return true;
        })).start();
        assertTrue(runUntil(20_000, () -> said.stream().anyMatch(m -> m.startsWith("21:"))));
        assertTrue(said.toString(), said.contains("21:下载更新失败.MD5值不一致."));
        assertFalse(said.toString(), said.stream().anyMatch(m -> m.startsWith("22:")));
        assertFalse(new File(InfoUtil.localUpdate, "shinePlayer.apk").exists());
    }

    /**
     * The page's downLoad fetches its files into /sdcard/assets/img/ and is told the progress
     * and the end; downClassFace and downRoomFace fetch the face lists. /sdcard is the machine's:
     * the names are this run's own, as a file that is already there is not fetched (no progress).
     */
    @Test
    public void pageDownloads() throws Exception {
        File data = webTask();
        String id = data.getName();
        bigImage(data, "SchoolFTP/smartclass/post/" + id + ".png");
        write(new File(data, "SchoolFTP/smartclass/classFaceCode/" + id + "-3.json"), "{\"class\":3}");
        write(new File(data, "SchoolFTP/smartclass/roomFaceCode/" + id + "-7.json"), "{\"room\":7}");
        write(new File(data, "SchoolFTP/smartclass/roomFaceCode/teacher.json"), "[]");
        start(data, 150_000);
        PlayerHost.registerDisk(new File("/sdcard"));
        try {
            ElementPlayerImpl.Callobject page = page();
            byte[] a = Files.readAllBytes(new File(data, "SchoolFTP/smartclass/post/" + id + ".png").toPath());
            page.downLoad("pics", new String[] {"/post/" + id + ".png"}, new String[] {md5(a)}, false);
            assertTrue(js.toString(), runUntil(20_000, () -> ranJs("\"name\":\"pics\",\"action\":\"downloadFile\",\"content\":\"success\"")));
            assertTrue(js.toString(), ranJs("downloadProgress"));
            assertEquals(md5(a), MD5.getMd5ByFile(new File("/sdcard/assets/img/post/" + id + ".png")));

            // a copy that fails its MD5 check is fetched again in full once the server's copy is right
            File notice = new File(data, "SchoolFTP/smartclass/post/" + id + ".txt");
            write(notice, "the old notice");
            String[] right = {md5("the new notice".getBytes(StandardCharsets.UTF_8))};
            page.downLoad("stale", new String[] {"/post/" + id + ".txt"}, right, false);
            assertTrue(js.toString(), runUntil(20_000, () -> ranJs("\"name\":\"stale\",\"action\":\"downloadFile\"")));
            write(notice, "the new notice");
            page.downLoad("fresh", new String[] {"/post/" + id + ".txt"}, right, false);
            assertTrue(js.toString(), runUntil(20_000, () -> ranJs("\"name\":\"fresh\",\"action\":\"downloadFile\",\"content\":\"success\"")));
            assertEquals(right[0], MD5.getMd5ByFile(new File("/sdcard/assets/img/post/" + id + ".txt")));

            page.downClassFace(id + "-3");
            assertTrue(js.toString(), runUntil(20_000, () -> ranJs("\"name\":\"" + id + "-3.json\",\"action\":\"downloadFile\",\"content\":\"success\"")));
            page.downRoomFace(id + "-7");
            assertTrue(js.toString(), runUntil(20_000, () -> ranJs("\"name\":\"" + id + "-7.json\",\"action\":\"downloadFile\",\"content\":\"success\"")));
            assertEquals("{\"class\":3}", read(new File("/sdcard/MediaPlay/FaceCode/class/" + id + "-3.json")));
            assertEquals("{\"room\":7}", read(new File("/sdcard/MediaPlay/FaceCode/room/" + id + "-7.json")));
        } finally {
            for (String f : new String[] {"assets/img/post/" + id + ".png", "assets/img/post/" + id + ".txt",
                    "assets/img/post/" + id + ".txt.temp", "MediaPlay/FaceCode/class/" + id + "-3.json",
                    "MediaPlay/FaceCode/room/" + id + "-7.json", "MediaPlay/FaceCode/room/teacher.json"}) {
                new File("/sdcard", f).delete();
            }
        }
    }

    /**
     * The server's screenshot command (5721), the page's takeScreen and its uploadFile put
     * their files on the FTP stand-in; the page is told when its upload is done.
     */
    @Test
    public void uploads() throws Exception {
        File data = webTask();
        start(data);
        ElementPlayerImpl.Callobject page = page();

        service().receiveMessage("5721", "", "", "");
        File shot = new File(data, "screencut/" + InfoUtil.macAddress + ".jpg");
        assertTrue(runUntil(10_000, shot::isFile));
        page.takeScreen("page.jpg");
        assertTrue(runUntil(10_000, () -> new File(data, "screencut/page.jpg").isFile()));
        host.run(500);
        assertTrue(new File(data, "screencut/page.jpg").length() > 1000);

        File report = new File(InfoUtil.localMainDir, "report.txt");
        write(report, "a report from the page");
        page.uploadFile(report.getPath(), "upload/report.txt", 0);
        assertTrue(js.toString(), runUntil(10_000, () -> ranJs("\"name\":\"upload/report.txt\",\"action\":\"fileUpload\",\"content\":\"success\"")));
        assertEquals("a report from the page", read(new File(data, "upload/report.txt")));
        // uploading to the same path again leaves only the new content there
        write(report, "a second report");
        page.uploadFile(report.getPath(), "upload/report.txt", 0);
        assertTrue(js.toString(), runUntil(10_000, () -> js.stream().filter(j -> j.contains("\"name\":\"upload/report.txt\",\"action\":\"fileUpload\",\"content\":\"success\"")).count() == 2));
        assertEquals("a second report", read(new File(data, "upload/report.txt")));
    }

    /** The example with its task showing a web page, whose JavaScript bridge a test can call. */
    private static File webTask() throws Exception {
        File data = ServerStandIn.exampleCopy();
        new File(data, "texts/2001.xml").delete();
        replace(new File(data, "tasks/1001.xml"), "<element type=\"20\" src=\"/media/example.png\"",
                "<element type=\"60\" src=\"http://127.0.0.1/page.html\"");
        return data;
    }

    /** The page's bridge: the Callobject of the web element playing, once it plays. */
    private ElementPlayerImpl.Callobject page() throws Exception {
        WebView[] view = new WebView[1];
        assertTrue("web page plays", runUntil(30_000, () -> (view[0] = webView(home.getWindow().getDecorView())) != null));
        js = PlayerHost.scripts(view[0]);
        return PlayerHost.pageObject(view[0]);
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    private boolean ranJs(String part) {
        return js.stream().anyMatch(j -> j.contains(part));
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The SocketServerService HomeActivity is bound to, whose receiveMessage the MQTT handler calls. */
    private SocketServerService service() throws Exception {
        java.lang.reflect.Field outer = home.mBinderService.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return (SocketServerService) outer.get(home.mBinderService);
    }

    private String textOnScreen(String part) {
        return find(home.getWindow().getDecorView(), part);
    }

    private static String find(View v, String part) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(part)) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String s = find(((ViewGroup) v).getChildAt(i), part);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    private boolean runUntil(long ms, BooleanSupplier condition) {
        return host.runUntil(condition, ms);
    }

    /** A copy of the example image with zeros after its end: a few hundred KB that still decodes. */
    private static void bigImage(File data, String path) throws Exception {
        byte[] png = Files.readAllBytes(new File(data, "media/example.png").toPath());
        byte[] big = Arrays.copyOf(png, png.length + 400_000);
        new File(data, path).getParentFile().mkdirs();
        Files.write(new File(data, path).toPath(), big);
    }

    private static void replace(File f, String from, String to) throws Exception {
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static String gzipBase64(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
