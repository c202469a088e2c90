package shine.shineplayer.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.PlayerHost;
import shine.shineplayer.task.TaskManager;
import shine.shineplayer.view.image.ShineGroupImageView;
import shine.shineplayer.view.image.ShineSingleImageView;
import shine.shineplayer.view.rolltext.ShineTextView;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.web.MyFlashWebView;
import shine.shineplayer.web.MyWebView;
import shine.shineplayer.xml.TaskXml;

/**
 * Playback jobs from the player's start, on the tasks and media of
 * src/test/data/play1 (task 101: template 0 of 6 s with a slideshow and a single image, template
 * 1 of 4 s with a video, a flash and a web element; task 102: an insert task; skip: task 101 as a
 * clip that fails to decode, then an image).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlaybackTest {

    private static final File DATA = new File("src/test/data/play1");
    private static final int RED = Color.rgb(220, 30, 30);
    private static final int GREEN = Color.rgb(30, 200, 30);
    private static final int BLUE = Color.rgb(30, 60, 220);
    private static final int BG1 = Color.rgb(40, 40, 120);
    private static final int BG2 = Color.rgb(40, 110, 40);

    private PlayerHost host;
    private HomeActivity home;
    private ElementManager em;

    /**
     * Puts the given data folders into the files dir and starts the player. InfoUtil keeps the
     * files dir of the first test of this class, so the folders go there.
     */
    private void start(String... dirs) throws Exception {
        File fd = new File(InfoUtil.localMainDir);
        File[] stored = new File(InfoUtil.localXmlFileDir).listFiles();
        for (File f : stored == null ? new File[0] : stored) {
            f.delete();
        }
        for (String dir : dirs) {
            copy(new File(DATA, dir), fd);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(InfoUtil.localMainDir + "boot/data/play1/clip.mp4"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        host = new PlayerHost();
        home = host.start();
        em = home.elementManager;
    }

    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The player is closed and its pending work dropped, so it cannot reach into the next test. */
    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        if (host != null) {
            host.stop();
        }
    }

    /** Runs the main looper in real time until the condition holds. */
    private void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** Moves the main looper's clock on in steps, giving the worker threads a little real time. */
    private void fast(long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private <T extends View> List<T> find(ViewGroup group, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
        }
        return found;
    }

    private static int color(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() - 1, 0) | 0xff000000;
    }

    private boolean playing(String playId, int template) {
        return em.currentPlayTaskCount == 0 && em.taskXmlLinkedList.size() > 0
                && em.taskXmlLinkedList.get(0).playId.equals(playId) && em.currentPlayTemplateCount == template
                && home.baseView.getBackground() instanceof BitmapDrawable;
    }

    /** The insert task wins over the normal one; without it the normal task's templates take turns by life. */
    @Test
    public void insertTaskWinsThenTemplatesTakeTurnsByLife() throws Exception {
        start("files", "insert");
        waitFor(() -> playing("102", 0) && color(home.baseView.getBackground()) == BG2, 20000);
        assertEquals(1, em.taskXmlLinkedList.size());
        assertEquals(TaskManager.TASKXML_TAPE_SPOT, em.curPlayTaskListsType);

        // The server's delete: the task file goes and the stored tasks are read again.
        new File(InfoUtil.localXmlFileDir, "102.xml").delete();
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_RESTART_PLAY);
        waitFor(() -> playing("101", 0) && color(home.baseView.getBackground()) == BG1, 10000);
        assertEquals(TaskManager.TASKXML_TAPE_NORMAL, em.curPlayTaskListsType);

        // Turns of the templates over 17 s of the looper's clock: {template, start, background}.
        List<int[]> turns = new ArrayList<>();
        for (int t = 0; t < 17000; t += 100) {
            int template = em.currentPlayTemplateCount;
            if (turns.isEmpty() || turns.get(turns.size() - 1)[0] != template) {
                turns.add(new int[] {template, (int) SystemClock.uptimeMillis(), 0});
            }
            turns.get(turns.size() - 1)[2] = color(home.baseView.getBackground());
            fast(100);
        }
        // After the first, partial turn: template 1 for its life of 4 s, then template 0 for 6 s.
        assertTrue(turns.size() >= 4);
        int[] one = turns.get(1), zero = turns.get(2), next = turns.get(3);
        assertEquals(1, one[0]);
        assertEquals(BG2, one[2]);
        // A turn begins when its background is asked for and its life runs from when it is shown;
        // the background is decoded off the looper, so a turn is seen up to about 1.5 s off.
        assertTrue(Arrays.deepToString(turns.toArray()), zero[1] - one[1] >= 3000 && zero[1] - one[1] < 6000);
        assertEquals(0, zero[0]);
        assertEquals(BG1, zero[2]);
        assertTrue(Arrays.deepToString(turns.toArray()), next[1] - zero[1] >= 4500 && next[1] - zero[1] < 8500);
    }

    private static TaskXml task(String playId, int type) {
        TaskXml task = new TaskXml();
        task.playId = playId;
        task.type = type;
        task.lastlogin = "1";
        return task;
    }

    /** Which in-window tasks play: insert (2) over normal (1) over rebase (4); tasks of one kind play together. */
    @Test
    public void prioritiesDecideWhichTasksPlay() throws Exception {
        start();
        TaskXml normal = task("n", 1), normal2 = task("n2", 1), rebase = task("r", 4), insert = task("i", 2);
        assertTrue(em.resetTaskPlayMethod(rebase, true));
        assertEquals(4, em.curPlayTaskListsType);
        assertTrue(em.resetTaskPlayMethod(normal, true));
        assertFalse(em.resetTaskPlayMethod(rebase, true));
        assertTrue(em.resetTaskPlayMethod(normal2, true));
        assertFalse(em.resetTaskPlayMethod(normal2, true));
        assertEquals(List.of("n", "n2"), new ArrayList<>(em.taskMaps.keySet()));
        assertEquals(1, em.curPlayTaskListsType);
        assertTrue(em.resetTaskPlayMethod(insert, true));
        assertFalse(em.resetTaskPlayMethod(normal, true));
        assertEquals(List.of("i"), new ArrayList<>(em.taskMaps.keySet()));
        // A new stamp replaces the stored copy; leaving its window takes it out, and then any
        // in-window task plays, whatever its kind.
        TaskXml newer = task("i", 2);
        newer.lastlogin = "2";
        assertTrue(em.resetTaskPlayMethod(newer, true));
        assertEquals(newer, em.taskMaps.get("i"));
        assertTrue(em.resetTaskPlayMethod(newer, false));
        assertTrue(em.taskMaps.isEmpty());
        assertFalse(em.resetTaskPlayMethod(normal, false));
        assertTrue(em.resetTaskPlayMethod(rebase, true));
        assertEquals(4, em.curPlayTaskListsType);
        // A stored task sent again with a new stamp but out of its window is taken out, as a change.
        TaskXml outdated = task("r", 4);
        outdated.lastlogin = "2";
        assertTrue(em.resetTaskPlayMethod(outdated, false));
        assertTrue(em.taskMaps.isEmpty());
    }

    /** The single image shows; the slideshow shows its images in turn, also at lives under 3 s. */
    @Test
    public void slideshowShowsEachImageInTurn() throws Exception {
        start("files");
        // From template 0's second turn on, so that the start's restarts are over.
        waitFor(() -> playing("101", 1), 20000);
        while (em.currentPlayTemplateCount == 1) {
            fast(100);
        }
        waitFor(() -> !find(home.baseView, ShineGroupImageView.class).isEmpty(), 3000);
        ShineGroupImageView group = find(home.baseView, ShineGroupImageView.class).get(0);
        // The single image, beside the slideshow.
        waitFor(() -> find(home.baseView, ShineSingleImageView.class).stream()
                .anyMatch(v -> v.getParent() != group && color(v.getDrawable()) == Color.rgb(230, 220, 40)), 3000);
        // Samples the slideshow while template 0 lasts: the images follow each other in their
        // order, with no moment without an image once the first is up.
        List<Integer> order = List.of(RED, GREEN, BLUE);
        List<Integer> shown = new ArrayList<>();
        int blank = 0;
        for (int step = 0; step < 70 && em.currentPlayTemplateCount == 0; step++) {
            int visible = 0;
            for (ShineSingleImageView image : find(group, ShineSingleImageView.class)) {
                int c = color(image.getDrawable());
                if (image.getVisibility() == View.VISIBLE && c != 0) {
                    visible = c;
                    if (shown.isEmpty() || shown.get(shown.size() - 1) != c) {
                        shown.add(c);
                    }
                }
            }
            if (visible == 0 && !shown.isEmpty()) {
                blank++;
            }
            host.run(100);
        }
        assertEquals(0, blank);
        assertTrue(shown.toString(), shown.size() >= 3);
        for (int i = 1; i < shown.size(); i++) {
            assertEquals(shown.toString(), order.get((order.indexOf(shown.get(i - 1)) + 1) % 3), shown.get(i));
        }
    }

    private void startAtTemplate1() throws Exception {
        start("files");
        waitFor(() -> playing("101", 0), 20000);
        for (int step = 0; step < 110 && em.currentPlayTemplateCount != 1; step++) {
            fast(100);
        }
        waitFor(() -> em.currentPlayTemplateCount == 1, 3000);
    }

    /** The video element plays its file and starts it again while its life lasts. */
    @Test
    public void videoLoopsWhileItsLifeLasts() throws Exception {
        startAtTemplate1();
        waitFor(() -> !find(home.baseView, VideoPlayerView.class).isEmpty(), 3000);
        VideoPlayerView video = find(home.baseView, VideoPlayerView.class).get(0);
        assertEquals(InfoUtil.localMainDir + "boot/data/play1/clip.mp4", video.path);
        waitFor(video::isPlaying, 3000);
        // The clip lasts 1 s and the element 2 s: past its end it is playing again.
        fast(1000);
        assertTrue(video.isPlaying());
    }

    /** A clip the engine cannot decode is skipped: the region's next element plays at once. */
    @Test
    public void videoThatFailsToDecodeIsSkipped() throws Exception {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(InfoUtil.localMainDir + "boot/data/play1/bad.mp4"), broken);
        start("files", "skip");
        waitFor(() -> playing("101", 0), 20000);
        waitFor(() -> find(home.baseView, ShineSingleImageView.class).stream().anyMatch(v -> color(v.getDrawable()) == RED), 4000);
    }

    /** The 5 s no-progress watchdog stops a local file that does not move, but not a live stream. */
    @Test
    public void stallWatchdogStopsLocalFilesOnly() throws Exception {
        start();
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        String[] paths = {InfoUtil.localMainDir + "boot/data/play1/clip.mp4", "http://127.0.0.1/live/1.m3u8"};
        boolean[] stopped = new boolean[2];
        for (int i = 0; i < 2; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(paths[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
            VideoPlayerView video = new VideoPlayerView(home, em);
            home.baseView.addView(video);
            int n = i;
            video.setPlayerCallbackListener(new VideoPlayerView.playerCallback() {
                public void onPrepared(MediaPlayer mp, int viewId) {
                    video.start();
                }
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                }
                public boolean onInfo(MediaPlayer mp, int what, int extra, int viewId) {
                    return false;
                }
                public boolean onError(MediaPlayer mp, int what, int extra, int viewId) {
                    stopped[n] = what == 999;
                    return true;
                }
                public void onCompletion(MediaPlayer mp, int viewId) {
                }
                public void onUpdateSubtitle(String text) {
                }
                public void onSeekComplete(MediaPlayer mp, int viewId) {
                }
                public void onCloseMusic() {
                }
            });
            video.surfaceCreated(video.getHolder());
            video.setVideoPath(paths[i], 1);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a frame comes as the clock reaches it
            assertTrue(video.isPlaying());
            clock.advanceTimeBy(6, TimeUnit.SECONDS);
        }
        assertTrue(stopped[0]);
        assertFalse(stopped[1]);
    }

    /** A page's call: the arguments go as JSON to the bridge the web view registered, the result comes back as JSON. */
    private Object call(Object bridge, String name, Object... args) throws Exception {
        Method call = bridge.getClass().getMethod("call", String.class, String.class);
        assertTrue(call.isAnnotationPresent(android.webkit.JavascriptInterface.class));
        String result = (String) call.invoke(bridge, name, new org.json.JSONArray(args).toString());
        return result == null ? null : new org.json.JSONArray(result).get(0);
    }

    /** The web element loads its page; page calls into Callobject reach their results, and loadJsMethod reaches the page. */
    @Test
    public void webPageAndItsBridge() throws Exception {
        startAtTemplate1();
        waitFor(() -> !find(home.baseView, MyWebView.class).isEmpty(), 3000);
        MyWebView web = find(home.baseView, MyWebView.class).get(0);
        ShadowWebView page = shadowOf((WebView) web.getChildAt(0));
        assertEquals("file://" + InfoUtil.localHtmlFileDir + "page.html", page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("_xwalk_Callobject");

        em.loadJsMethod("show('hello')");
        fast(100);
        assertEquals("javascript:show('hello')", page.getLastLoadedUrl());

        assertEquals("A1:B2:C3:D4:E5:F6", call(bridge, "getMac"));
        assertEquals("127.0.0.1", call(bridge, "getServeIp"));
        assertTrue(((String) call(bridge, "getDateTime")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [1-7]"));
        call(bridge, "setSchoolId", "s42");
        assertEquals("s42", call(bridge, "getSchoolId"));
        AudioManager audio = (AudioManager) home.getSystemService(android.content.Context.AUDIO_SERVICE);
        call(bridge, "setVolume", 100);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), call(bridge, "getVolume"));
        call(bridge, "hideText");
        assertTrue(ShineTextView.hideFlg);
        call(bridge, "showText");
        assertFalse(ShineTextView.hideFlg);

        assertEquals(true, call(bridge, "setFileData", "play1", "{\"a\":1}"));
        assertEquals("{\"a\":1}", call(bridge, "getFileData", "play1"));
        assertEquals(true, call(bridge, "setFileData", "play1", ""));
        assertEquals("{}", call(bridge, "getFileData", "play1"));
        File img = new File("/sdcard/assets/img/play1.jpg");
        img.getParentFile().mkdirs();
        img.createNewFile();
        call(bridge, "deleteImg", (Object) new String[] {"play1.jpg"});
        assertFalse(img.exists());

        call(bridge, "playText", "notice", "2000-01-01", "00:00:00", "2099-12-31", "23:59:59", 77);
        call(bridge, "GetReadCardString", "12345");
        assertEquals("12345", home.nowCardId);
        fast(100);
        assertEquals("notice", home.taskManager.textLists.get(77).content);
        call(bridge, "stopText", 77);
        fast(5000);
        assertNull(home.taskManager.textLists.get(77));
        assertEquals("", home.nowCardId);

        // No printer, door or recorder is attached on this host.
        assertEquals(-1, call(bridge, "PrintXml", "<print/>"));
        assertEquals(-1, call(bridge, "CheckPaper"));
        call(bridge, "openDoor");
        call(bridge, "closeDoor");
        call(bridge, "startRecorder", "r");
        call(bridge, "stopRecorder");
        call(bridge, "setPersons", "p", 1);

        // Calls handed on to the home screen's handler (cameras, uploads, live, card reader, screenshot).
        Object[][] handedOn = {
            {"openTakePictureCamera", 29, new Object[0]},
            {"takePicture", 30, new Object[] {"p1"}},
            {"openMediaCamera", 31, new Object[] {1, 2, 3, 4}},
            {"closeCamera", 32, new Object[0]},
            {"uploadFile", 33, new Object[] {"/a.jpg", "u1", 1}},
            {"openLive", 35, new Object[] {"rtsp://127.0.0.1/1"}},
            {"openLive", 35, new Object[] {"rtsp://127.0.0.1/1", 0, 0, 640, 360}},
            {"closeLive", 36, new Object[0]},
            {"reConnectUSB", 37, new Object[0]},
            {"takeScreen", 40, new Object[] {"shot"}},
            {"openFaceCamera", 45, new Object[] {1, 2, 3, 4}},
            {"closeFaceCamera", 46, new Object[0]},
        };
        for (Object[] c : handedOn) {
            home.homeHandler.removeMessages((Integer) c[1]);
            call(bridge, (String) c[0], (Object[]) c[2]);
            assertTrue((String) c[0], home.homeHandler.hasMessages((Integer) c[1]));
            home.homeHandler.removeMessages((Integer) c[1]);
        }

    }

    /** The flash element plays its file in the assets' index.html wrapper, sized to its region. */
    @Test
    public void flashPlaysInTheWrapperPage() throws Exception {
        startAtTemplate1();
        waitFor(() -> !find(home.baseView, AbsoluteLayout.class).isEmpty(), 3000);
        AbsoluteLayout holder = find(home.baseView, AbsoluteLayout.class).get(0);
        MyFlashWebView flash = (MyFlashWebView) holder.getChildAt(0);
        String data = shadowOf((WebView) flash.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(data, data.contains("<embed src=\"file://" + InfoUtil.localMainDir + "boot/data/play1/movie.swf\""));
        assertTrue(data, data.contains("width=640 height=360"));
    }
}
