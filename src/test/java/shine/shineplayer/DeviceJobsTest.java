package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import shine.shineplayer.play.ElementPlayerImpl;
import shine.shineplayer.server.RTSPVideoService;
import shine.shineplayer.web.MyWebView;

/**
 * Card reading (J29), camera (J30), screen cast (J31) and the UDP stop of the RTSP process (J32),
 * each from the player's start with a web page playing, driven as the page, the keyboard or a
 * device on the network would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = DeviceJobsTest.ShadowJpegYuvImage.class)
public class DeviceJobsTest {

    /**
     * The host's JPEG encoder for YuvImage, which Robolectric leaves without one (its native
     * compressToJpeg writes nothing): the NV21 picture is turned into a bitmap and compressed.
     */
    @Implements(YuvImage.class)
    public static class ShadowJpegYuvImage {
        @RealObject
        YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int w = image.getWidth();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int vu = w * image.getHeight() + (y / 2) * w + (x / 2) * 2;
                    int l = (yuv[y * w + x] & 0xFF) - 16;
                    int v = (yuv[vu] & 0xFF) - 128;
                    int u = (yuv[vu + 1] & 0xFF) - 128;
                    int r = Math.max(0, Math.min(255, (int) (1.164 * l + 1.596 * v)));
                    int g = Math.max(0, Math.min(255, (int) (1.164 * l - 0.813 * v - 0.391 * u)));
                    int b = Math.max(0, Math.min(255, (int) (1.164 * l + 2.018 * u)));
                    argb[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** A stored task: one web element over the whole screen, on a downloaded background. */
    static final String TASK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shine><tasks>"
            + "<task id=\"1001\" name=\"page\" lastlogin=\"20200101000000\" type=\"1\" pri=\"1\" repeat=\"0\" cycle=\"1111111\""
            + " startdate=\"2020-01-01\" starttime=\"00:00:00\" stopdate=\"2099-12-31\" stoptime=\"23:59:59\""
            + " dl_starttime=\"2020-01-01 00:00:00\" dl_stoptime=\"2099-12-31 23:59:59\" dl_priority=\"1\">"
            + "<template id=\"1\" width=\"1920\" height=\"1080\" life=\"600\" background=\"/media/bg.png\">"
            + "<region top=\"0\" left=\"0\" width=\"1920\" height=\"1080\">"
            + "<element type=\"60\" src=\"/media/page.html\" life=\"600\" switcheffect=\"0\"/>"
            + "</region></template></task></tasks></shine>";

    static final String ID_CARD = "{\"type\":1,\"name\":\"张三\",\"sex\":\"男\",\"nation\":\"汉\",\"birth\":\"19900101\","
            + "\"address\":\"北京市\",\"department\":\"北京市公安局\",\"iDNo\":\"110101199001011234\","
            + "\"effectDate\":\"20200101\",\"expireDate\":\"20300101\"}";

    PlayerHost host;
    HomeActivity home;
    WebView web;
    ElementPlayerImpl.Callobject page;
    final List<String> pageCalls = new ArrayList<>();

    /** Starts the player with the stored web task and waits until the page is loaded. */
    void startWithPage() throws Exception {
        ShadowLog.stream = System.out;
        host = new PlayerHost();
        File files = host.app.getFilesDir();
        write(new File(files, "xml/xml/1001.xml"), TASK);
        File bg = new File(files, "boot/data/media/bg.png");
        bg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bg)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        home = host.start();
        await(() -> find(home.baseView) != null, 10000);
        web = (WebView) find(home.baseView).getChildAt(0);
        page = PlayerHost.pageObject(web);
        assertNotNull(page);
    }

    /**
     * Ends the player as Android would: HomeActivity.onDestroy unbinds its services and ends the
     * process with System.exit, which the host sees instead of the JVM ending. The services the
     * activity bound are then destroyed, freeing their ports for the next test.
     */
    @After
    public void stop() {
        if (host != null && host.home != null) {
            try {
                exitSeen(() -> host.home.pause().stop().destroy(), () -> { });
            } catch (ProcessExit e) {
                host.run(300);
            }
        }
    }

    /** Runs code of the player whose System.exit ends its process: the exit is thrown as ProcessExit. */
    static void exitSeen(Runnable code, Runnable onExit) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                onExit.run();
                throw new ProcessExit();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            code.run();
        } finally {
            System.setSecurityManager(before);
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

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

    /** Runs the player until the condition holds, recording each call the player makes into the page. */
    boolean await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            host.run(50);
            String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:") && (pageCalls.isEmpty() || !pageCalls.get(pageCalls.size() - 1).equals(url))) {
                pageCalls.add(url.substring("javascript:".length()));
            }
        }
        return true;
    }

    boolean awaitPageCall(String start, long millis) {
        return await(() -> pageCalls.stream().anyMatch(c -> c.startsWith(start)), millis);
    }

    boolean logged(String part) {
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
        assertTrue(call, call.endsWith("@110101199001011234@OK')"));
        assertTrue(call, call.contains("\"name\":\"张三\""));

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
        assertTrue(await(() -> ShadowLog.getLogsForTag("ShineMedia").stream().filter(l -> l.msg.contains("code = [2]")).count() == 2, 3000));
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
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 1));
        File jpeg = new File("/sdcard/assets/img/pictures/devjobs.jpg");
        jpeg.delete();

        page.takePicture("devjobs");
        assertTrue(pageCalls.toString(), awaitPageCall("android('{\"name\":\"devjobs\",\"action\":\"takePicture\",\"content\":\"finish\"}')", 5000));
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        assertEquals(home.photoWidth, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());

        page.openMediaCamera(0, 0, 480, 640);
        assertTrue(await(() -> home.cameraManagerWithPhoto != null
                && ReflectionHelpers.getField(home.cameraManagerWithPhoto, "camera") != null, 3000));
        Camera camera = ReflectionHelpers.getField(home.cameraManagerWithPhoto, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        ViewGroup overlay = ReflectionHelpers.getField(home, "windowRelativeLayout");
        assertTrue(overlay.getChildAt(0) instanceof TextureView);
        host.save(host.screen(), new File("target/screens/devjobs-camera.png"));

        page.startRecorder("");
        MediaRecorder recorder = ReflectionHelpers.getField(home.cameraManagerWithPhoto, "mediaRecorder");
        ShadowMediaRecorder recording = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        assertEquals("/sdcard/assets/video/test.mp4", recording.getOutputPath());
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
        page.takePicture("../devjobs-out");
        host.run(1500);
        assertFalse(outside.exists());
        assertFalse(pageCalls.toString(), pageCalls.stream().anyMatch(c -> c.contains("takePicture")));
        // recording without an open camera does nothing
        page.startRecorder("");
        assertNull(home.cameraManagerWithPhoto);
    }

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
        for (String s : streams) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        await(() -> TCPCastService.runFlg, 3000);

        assertEquals("ok", castLine("play " + streams[0] + "|" + streams[1]));
        Intent started = null;
        long end = System.currentTimeMillis() + 3000;
        while (started == null && System.currentTimeMillis() < end) {
            host.run(50);
            started = shadowOf(host.app).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(VlcCastActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(streams[0] + "|" + streams[1], started.getStringExtra("flag"));

        // the host's part: Android would start the activity and create its surface
        ActivityController<VlcCastActivity> cast = Robolectric.buildActivity(VlcCastActivity.class, started).setup();
        SurfaceView surface = (SurfaceView) ((ViewGroup) cast.get().findViewById(android.R.id.content)).getChildAt(0);
        cast.get().surfaceCreated(surface.getHolder());
        assertTrue(await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED), 3000));
        assertEquals(DataSource.toDataSource(streams[0]), players.get(players.size() - 1).getDataSource());

        assertEquals("ok", castLine("stop"));
        assertTrue(await(() -> cast.get().isFinishing(), 3000));
    }

    @Test
    public void castLinesNotUnderstood() throws Exception {
        startWithPage();
        await(() -> TCPCastService.runFlg, 3000);
        assertNull(castLine("pause"));
        assertNull(castLine("play "));
        assertNull(castLine("stop now"));
        host.run(500);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    /** System.exit of the RTSP service's process, seen by the host instead of ending the JVM. */
    static class ProcessExit extends SecurityException {
    }

    /**
     * The host's part for a service in another process (android:process=":remote"): calls reach
     * it through transactions, and when that process exits during a call the caller gets
     * DeadObjectException, as the binder driver reports it.
     */
    static class RemoteProcess extends Binder {
        final IBinder service;
        boolean exited;

        RemoteProcess(IBinder service) {
            this.service = service;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean[] done = new boolean[1];
            exitSeen(() -> {
                try {
                    done[0] = service.transact(code, data, reply, flags);
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }, () -> exited = true);
            if (exited) {
                throw new DeadObjectException();
            }
            return done[0];
        }
    }

    static void datagram(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9069));
        }
    }

    RemoteProcess startWithRtsp() throws Exception {
        startWithPage();
        RemoteProcess remote = new RemoteProcess(Robolectric.buildService(RTSPVideoService.class).create().get()
                .onBind(new Intent(host.app, RTSPVideoService.class)));
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, RTSPVideoService.class), remote);
        home.rtsps.add("rtsp://127.0.0.1/live");
        home.playRTSP();
        assertTrue(await(() -> home.mRTSPVideoService != null, 2000));
        return remote;
    }

    @Test
    public void repeatedDatagramStopsRtspProcess() throws Exception {
        RemoteProcess remote = startWithRtsp();
        datagram("rtsp://127.0.0.1/live");
        host.run(300);
        datagram("rtsp://127.0.0.1/live");
        assertTrue(await(() -> home.mRTSPVideoService == null, 3000));
        assertTrue(remote.exited);
    }

    @Test
    public void datagramsNotRepeatedKeepRtsp() throws Exception {
        RemoteProcess remote = startWithRtsp();
        datagram("rtsp://127.0.0.1/live");
        host.run(300);
        datagram("rtsp://127.0.0.1/other");
        host.run(1000);
        assertNotNull(home.mRTSPVideoService);
        assertFalse(remote.exited);
    }
}
