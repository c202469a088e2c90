/*
 * Each test starts the player through PlayerHost with one stored task whose only element is a web
 * page, waits for that page's WebView, then drives one feature through the page's script object,
 * key events, a TCP line to port 9070 or UDP datagrams to port 9069. Results are read from the
 * recorded page calls, the ShineMedia log, Robolectric shadows and private fields read by
 * reflection. With the looper paused, main-thread work runs only when a test advances it through
 * host.run or await, so each wait carries a time limit.
 */
package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.DeadObjectException;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import shine.shineplayer.play.ElementPlayerImpl;
import shine.shineplayer.server.IVLCVideoPlayer;
import shine.shineplayer.web.MyWebView;

/**
 * Card reading, camera, screen cast and the UDP stop of the RTSP process,
 * each from the player's start with a web page playing, driven as the page, the keyboard or a
 * device on the network would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class DeviceJobsTest {

    /** A stored task: one web element over the whole screen, on a downloaded background. */
    static final String TASK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shine><tasks>"
            + "<task id=\"1001\" name=\"page\" lastlogin=\"20200101000000\" type=\"1\" pri=\"1\" repeat=\"0\" cycle=\"1111111\""
            + " startdate=\"2020-01-01\" starttime=\"00:00:00\" stopdate=\"2099-12-31\" stoptime=\"23:59:59\""
            + " dl_starttime=\"2020-01-01 00:00:00\" dl_stoptime=\"2099-12-31 23:59:59\" dl_priority=\"1\">"
            + "<template id=\"1\" width=\"1920\" height=\"1080\" life=\"600\" background=\"/media/bg.png\">"
            + "<region top=\"0\" left=\"0\" width=\"1920\" height=\"1080\">"
            + "<element type=\"60\" src=\"/media/page.html\" life=\"600\" switcheffect=\"0\"/>"
            + "</region></template></task></tasks></shine>";

    /**
     * Card data written to card.json before a read; cardReadByPageAndKey checks the page call
     * against its iDNo and name fields.
     */
    static final String ID_CARD = "{\"type\":1,\"name\":\"张三\",\"sex\":\"男\",\"nation\":\"汉\",\"birth\":\"19900101\","
            + "\"address\":\"北京市\",\"department\":\"北京市公安局\",\"iDNo\":\"110101199001011234\","
            + "\"effectDate\":\"20200101\",\"expireDate\":\"20300101\"}";

    PlayerHost host;
    HomeActivity home;
    WebView web;
    ElementPlayerImpl.Callobject page;
    /**
     * The initializer only keeps it non-null; startWithPage replaces it with the list
     * PlayerHost.scripts returns for the web view, which awaitPageCall polls.
     */
    List<String> pageCalls = new ArrayList<>();

    /** Starts the player with the stored web task and waits until the page is loaded. */
    void startWithPage() throws Exception {
        ShadowLog.stream = System.out;
        host = new PlayerHost();
        File files = host.app.getFilesDir();
        write(new File(files, "xml/xml/1001.xml"), TASK);
        // A real 16x16 PNG goes under boot/data at the template's background path /media/bg.png;
        // native graphics mode is what makes compress write actual PNG bytes.
        File bg = new File(files, "boot/data/media/bg.png");
        bg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bg)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        home = host.start();
        // Polls for up to 10 s until a MyWebView sits anywhere under baseView.
        await(() -> find(home.baseView) != null, 10000);
        // The WebView is the first child of the MyWebView found, not the MyWebView itself.
        web = (WebView) find(home.baseView).getChildAt(0);
        page = PlayerHost.pageObject(web);
        pageCalls = PlayerHost.scripts(web);
        assertNotNull(page);
    }

    /** Ends the player as Android would, freeing the ports of its services for the next test. */
    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    static void write(File file, String text) throws Exception {
        // Parent folders are made first; Files.write truncates an existing file, which
        // cardReadByPageAndKey relies on when it rewrites card.json with a shorter text.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first in child index order; returns the first MyWebView met, without looking inside
     * it, or null when the tree holds none.
     */
    static MyWebView find(View v) {
        if (v instanceof MyWebView) {
            return (MyWebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                MyWebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    boolean await(BooleanSupplier condition, long millis) {
        return host.runUntil(condition, millis);
    }

    boolean awaitPageCall(String start, long millis) {
        // Matches by prefix, so a test can pin the function name and the start of its argument;
        // the lambda reads the field on each poll.
        return await(() -> pageCalls.stream().anyMatch(c -> c.startsWith(start)), millis);
    }

    boolean logged(String part) {
        // Substring search over every ShineMedia message logged so far, not just since the last
        // call.
        return ShadowLog.getLogsForTag("ShineMedia").stream().anyMatch(l -> l.msg.contains(part));
    }

    void keyUp(int keyCode) {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void cardReadByPageAndKey() throws Exception {
        startWithPage();
        File card = new File(host.app.getFilesDir(), "card.json");
        write(card, ID_CARD);
        page.reConnectUSB();
        host.run(200);
        page.GetChinaIdentityCardInfo(0, "getReadCardInfo", 0, "000060FFFFFFFFFFFF", "");
        assertTrue(pageCalls.toString(), awaitPageCall("getReadCardInfo('{", 3000));
        String call = pageCalls.stream().filter(c -> c.startsWith("getReadCardInfo")).findFirst().get();
        // For an ID card the argument is the JSON, then @, the iDNo from card.json, then @OK.
        assertTrue(call, call.endsWith("@110101199001011234@OK')"));
        assertTrue(call, call.contains("\"name\":\"张三\""));

        // card.json now holds a type 3 card with only an id; pressing key code 88 starts a read
        // without the page asking, and the page gets a comma, the id, then ,OK.
        write(card, "{\"type\":3,\"id\":\"A1B2C3D4\"}");
        keyUp(88);
        assertTrue(pageCalls.toString(), awaitPageCall("getReadCardInfo(',A1B2C3D4,OK')", 3000));
    }

    @Test
    public void cardReadErrors() throws Exception {
        startWithPage();
        page.reConnectUSB();
        host.run(200);
        // no card on the reader: each read reports it, the page hears nothing
        page.GetChinaIdentityCardInfo(0, "getReadCardInfo", 0, "000060FFFFFFFFFFFF", "");
        assertTrue(await(() -> logged("code = [3], msg = [未检测到卡片]"), 3000));
        // an M1 card but no sector/key in strParam1: the M1 read is not made
        write(new File(host.app.getFilesDir(), "card.json"), "{\"type\":3,\"id\":\"A1B2C3D4\"}");
        page.GetChinaIdentityCardInfo(0, "getReadCardInfo", 0, "", "");
        // Needs exactly two ShineMedia messages containing code = [2] in the whole log so far, not
        // only from this read.
        assertTrue(await(() -> ShadowLog.getLogsForTag("ShineMedia").stream().filter(l -> l.msg.contains("code = [2]")).count() == 2, 3000));
        // Another 500 ms gives any late page call a chance to appear before asserting that none
        // did.
        host.run(500);
        assertFalse(pageCalls.toString(), pageCalls.stream().anyMatch(c -> c.startsWith("getReadCardInfo")));
    }

    @Test
    public void cameraPictureOverlayAndRecorder() throws Exception {
        startWithPage();
        // the device's camera, as Robolectric's camera shadow offers it
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // Registered because startReVideo asks for CamcorderProfile.get(0, QUALITY_HIGH).
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        File jpeg = new File("/sdcard/assets/img/pictures/devjobs.jpg");
        jpeg.delete();

        page.takePicture("devjobs");
        assertTrue(pageCalls.toString(), awaitPageCall("android('{\"name\":\"devjobs\",\"action\":\"takePicture\",\"content\":\"finish\"}')", 5000));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        // 0xFF 0xD8 opens every JPEG, and the decoded width must equal home.photoWidth.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(home.photoWidth, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

        // The wait needs both home.cameraManagerWithPhoto and its private camera field, read by
        // reflection since CameraManagerWithPhoto has no getter for it.
        page.openMediaCamera(0, 0, 480, 640);
        assertTrue(await(() -> home.cameraManagerWithPhoto != null
                && ReflectionHelpers.getField(home.cameraManagerWithPhoto, "camera") != null, 3000));
        Camera camera = ReflectionHelpers.getField(home.cameraManagerWithPhoto, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        ViewGroup overlay = ReflectionHelpers.getField(home, "windowRelativeLayout");
        // The TextureView added by openCamera must be the first child of the activity's
        // windowRelativeLayout.
        assertTrue(overlay.getChildAt(0) instanceof TextureView);
        host.save(host.screen(), new File("target/screens/devjobs-camera.png"));

        // Checked right away, with no looper step, so the recorder must be started within this
        // call; an empty name records to /sdcard/assets/video/test.mp4.
        page.startRecorder("");
        MediaRecorder recorder = ReflectionHelpers.getField(home.cameraManagerWithPhoto, "mediaRecorder");
        ShadowMediaRecorder recording = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertEquals("/sdcard/assets/video/test.mp4", recording.getOutputPath());
        // Unlocked because startReVideo hands the camera to MediaRecorder with unlock.
        assertFalse(shadowOf(camera).isLocked());
        page.stopRecorder();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());

        page.closeCamera();
        assertTrue(await(() -> home.cameraManagerWithPhoto == null, 2000));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(overlay.getParent());
    }

    @Test
    public void pictureNameOutsideFolderRefused() throws Exception {
        startWithPage();
        File outside = new File("/sdcard/assets/img/devjobs-out.jpg");
        outside.delete();
        // A name with ../ would put the file one folder above pictures; the test expects no file
        // there and no takePicture call to the page.
        page.takePicture("../devjobs-out");
        host.run(1500);
        assertFalse(outside.exists());
        assertFalse(pageCalls.toString(), pageCalls.stream().anyMatch(c -> c.contains("takePicture")));
        // recording without an open camera does nothing
        page.startRecorder("");
        assertNull(home.cameraManagerWithPhoto);
    }

    /**
     * Sends one line to local TCP port 9070 and returns the one-line reply; a closed connection
     * gives null, and the 3 s timeout turns a missing reply into SocketTimeoutException.
     */
    static String castLine(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9070)) {
            s.setSoTimeout(3000);
            new PrintWriter(s.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void screenCast() throws Exception {
        startWithPage();
        String[] streams = {"rtsp://127.0.0.1/cast1", "http://127.0.0.1/cast2.mp4"};
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of each MediaPlayer created, so the last one can be checked for its
        // data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        await(() -> TCPCastService.runFlg, 3000);

        // A play line joins streams with '|'; the reply is ok, VlcCastActivity gets the whole list
        // as its flag extra, and the home activity pauses.
        assertEquals("ok", castLine("play " + streams[0] + "|" + streams[1]));
        assertTrue(await(() -> host.activity(VlcCastActivity.class) != null, 3000));
        VlcCastActivity cast = host.activity(VlcCastActivity.class);
        assertEquals(streams[0] + "|" + streams[1], cast.getIntent().getStringExtra("flag"));
        assertTrue(home.isPause);
        assertTrue(await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 3000));
        assertEquals(DataSource.toDataSource(streams[0]), players.get(players.size() - 1).getDataSource());
        host.save(host.screen(), new File("target/screens/devjobs-cast.png"));

        // stop closes the cast activity and home.isPause goes back to false.
        assertEquals("ok", castLine("stop"));
        assertTrue(await(() -> host.activity(VlcCastActivity.class) == null, 3000));
        assertTrue(cast.isDestroyed());
        assertFalse(home.isPause);
    }

    @Test
    public void castLinesNotUnderstood() throws Exception {
        startWithPage();
        await(() -> TCPCastService.runFlg, 3000);
        // An unknown command, play with no stream and stop with extra words each get no reply, and
        // host.started stays empty after 500 ms more.
        assertNull(castLine("pause"));
        assertNull(castLine("play "));
        assertNull(castLine("stop now"));
        host.run(500);
        assertTrue(host.started.isEmpty());
    }

    /**
     * One UTF-8 datagram to loopback port 9069 from a fresh socket, closed right after sending.
     */
    static void datagram(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9069));
        }
    }

    /** The page plays an rtsp-push source: RTSPVideoService is bound, in its own process. */
    IVLCVideoPlayer startWithRtsp() throws Exception {
        startWithPage();
        // The stream is added to home.rtsps before playRTSP, and the bound service must appear
        // within 2 s.
        home.rtsps.add("rtsp://127.0.0.1/live");
        home.playRTSP();
        assertTrue(await(() -> home.mRTSPVideoService != null, 2000));
        return home.mRTSPVideoService;
    }

    @Test
    public void repeatedDatagramStopsRtspProcess() throws Exception {
        IVLCVideoPlayer rtsp = startWithRtsp();
        // The same URL twice, 300 ms apart, ends the RTSP service; datagramsNotRepeatedKeepRtsp
        // sends two different URLs and keeps it.
        datagram("rtsp://127.0.0.1/live");
        host.run(300);
        datagram("rtsp://127.0.0.1/live");
        assertTrue(await(() -> home.mRTSPVideoService == null, 3000));
        // its process ended, the player's goes on; the next bind starts a new one
        assertThrows(DeadObjectException.class, () -> rtsp.playRTSP("rtsp://127.0.0.1/live"));
        assertFalse(host.exited);
        home.playRTSP();
        assertTrue(await(() -> home.mRTSPVideoService != null, 2000));
        home.mRTSPVideoService.stopRTSP("rtsp://127.0.0.1/live");
    }

    @Test
    public void datagramsNotRepeatedKeepRtsp() throws Exception {
        IVLCVideoPlayer rtsp = startWithRtsp();
        datagram("rtsp://127.0.0.1/live");
        host.run(300);
        datagram("rtsp://127.0.0.1/other");
        host.run(1000);
        // assertSame requires the very binder held before, so the service was neither dropped nor
        // rebound.
        assertSame(rtsp, home.mRTSPVideoService);
        rtsp.stopRTSP("rtsp://127.0.0.1/live");
    }
}
