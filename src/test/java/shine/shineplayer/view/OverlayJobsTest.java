/*
 * Drives the player from its start through the jobs that run beside a template's regions: live
 * video and its window, an audio region, plugin clock and weather items, rolling text strips,
 * pause and mute messages, and spoken page calls. Each test first lays a task XML, a text XML,
 * media and a font under InfoUtil's directories through start, which ends in host.start. It then
 * polls with await, which runs the paused main looper in 100 ms steps. Overlays are looked for in
 * every window except the activity's decor view, through inWindows, while region views are looked
 * for under home.baseView. The two tests that need addresses or plugin data start a server on port
 * 1884 and stop it in finally.
 */
package shine.shineplayer.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.PlayerHost;
import shine.shineplayer.play.ElementManager;
import shine.shineplayer.play.ElementPlayerImpl;
import shine.shineplayer.view.rolltext.FontCache;
import shine.shineplayer.view.rolltext.ShineTextView;
import shine.shineplayer.view.video.VideoPlayerView;
import shine.shineplayer.view.video.VlcPlayer;
import shine.shineplayer.web.MyWebView;
import shine.shineplayer.xml.TextTaskXml;
import stubs.server.ServerStandIn;

/**
 * The overlay jobs from the player's start: a stored task in FD/xml/xml/ (media in FD/boot/data/), texts in
 * FD/xml/text/, fonts in FD/work/fonts/, then the player is driven the way the server, the page
 * (Callobject) or the system would drive it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class OverlayJobsTest {

    /**
     * Every file of this folder is copied flat into boot/data/media, the folder that the
     * /media/... paths in the task XML are expected to resolve to.
     */
    private static final File DATA = new File("src/test/data/play2");
    /**
     * Read from the machine running the tests; start copies it to work/fonts/heiti.ttf, so every
     * test that calls start fails if this file is missing.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf";
    /**
     * The push element's src joins these two addresses with '$'; the test expects PUSH in
     * home.rtsps and a player on PUSH_LOCAL.
     */
    private static final String PUSH = "rtsp://127.0.0.1:8554/push1";
    private static final String PUSH_LOCAL = "udp://@127.0.0.1:1234";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own host and starts
     * its own player.
     */
    private final PlayerHost host = new PlayerHost();

    /** A stored task of one template (background and logo from the data folder). */
    private static String task(String body) {
        // One task, 3001, of type 1, that plays on all seven days from 2020-01-01 to 2099-12-31,
        // with one 1920x1080 template of life 0; body is pasted as it stands inside the template,
        // so it must be well-formed region or plugin XML.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><shine><tasks>"
                + "<task id=\"3001\" name=\"play2\" lastlogin=\"20200101000000\" type=\"1\" pri=\"1\" repeat=\"0\""
                + " cycle=\"1111111\" startdate=\"2020-01-01\" starttime=\"00:00:00\" stopdate=\"2099-12-31\" stoptime=\"23:59:59\">"
                + "<template id=\"1\" width=\"1920\" height=\"1080\" life=\"0\" background=\"/media/bg.png\""
                + " logo_image=\"/media/logo.png\" logo_x=\"1760\" logo_y=\"40\">" + body
                + "</template></task></tasks></shine>";
    }

    /** Lays the player's files (as a device would have them), then starts HomeActivity. */
    private HomeActivity start(String taskBody, String text) throws Exception {
        // Created on each start, so the copy below has somewhere to go even on a fresh files dir.
        File media = new File(InfoUtil.localMainDir + "boot/data/media");
        media.mkdirs();
        for (File f : DATA.listFiles()) {
            Files.copy(f.toPath(), new File(media, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        new File(InfoUtil.localWork + "/fonts").mkdirs();
        Files.copy(new File(FONT).toPath(), new File(InfoUtil.localWork + "/fonts/heiti.ttf").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // A null body deletes 3001.xml rather than writing it, so a task file already in that
        // folder cannot play in a test that wants no task.
        write(new File(InfoUtil.localXmlFileDir + "3001.xml"), taskBody == null ? null : task(taskBody));
        // The same rule for the text file: null removes 2001.xml, and no rolling strip is read
        // from it.
        write(new File(InfoUtil.localXmlTextDir + "2001.xml"), text);
        return host.start();
    }

    /**
     * Starts without a task, until its start-up has gone quiet: each time the player plays its
     * (empty) list, it empties the speech queue, as it would a page's call.
     */
    private HomeActivity startWithoutTask() throws Exception {
        // The count is taken again over all logs on each step, and since is reset whenever it
        // grows. For example, with plays logged at 0.5 s and 1.2 s, the loop ends once about 4.2 s
        // have passed, or fails at the 30 s limit.
        HomeActivity home = start(null, null);
        long plays = 0;
        long since = System.currentTimeMillis();
        long end = since + 30000;
        while (plays == 0 || System.currentTimeMillis() - since < 3000) {
            assertTrue("start-up quiet", System.currentTimeMillis() < end);
            host.run(100);
            long n = org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.contains("playTaskByType start")).count();
            if (n != plays) {
                plays = n;
                since = System.currentTimeMillis();
            }
        }
        return home;
    }

    /**
     * Creates missing parent folders and replaces any earlier content with the UTF-8 bytes; null
     * deletes the file instead.
     */
    private static void write(File file, String content) throws Exception {
        if (content == null) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits up to 15 s of real time; the looper only moves inside host.run, so a condition that
     * needs a queued message can only turn true there.
     */
    private void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + " " + dump(), System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /**
     * Builds the failure message: the class and text of each TextView in the overlay windows, then
     * the window list, so a timeout shows what was on screen.
     */
    private String dump() {
        StringBuilder b = new StringBuilder();
        for (TextView t : inWindows(TextView.class)) {
            b.append(t.getClass().getSimpleName()).append('=').append(t.getText()).append(';');
        }
        return b + " windows " + windows();
    }

    /**
     * Every root view the shadow window manager holds for the activity, the decor view included;
     * inWindows filters that one out.
     */
    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(host.home.get().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Depth first and root included; it appends to the caller's list and returns that list, so one
     * list can gather hits from several roots.
     */
    private static <T extends View> List<T> find(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                find(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * The decor view is skipped, so only views in windows added over the activity count, not the
     * region views under baseView.
     */
    private <T extends View> List<T> inWindows(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View v : windows()) {
            if (v != host.home.get().getWindow().getDecorView()) {
                find(v, type, found);
            }
        }
        return found;
    }

    /**
     * getDeclaredField looks only at the object's exact runtime class; a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The http live element (address from playerURL.php), rtsp-push element, JS openLive/closeLive. */
    @Test
    public void liveElementAndLiveWindow() throws Exception {
        // mqttPort is set before start, so the server comes up on 1884.
        ServerStandIn server = new ServerStandIn(ServerStandIn.exampleCopy());
        server.mqttPort = 1884;
        server.start();
        try {
            // The address the player should get for the http element is read from the server's
            // data, trimmed of a trailing newline, and compared with the player's path.
            String live = new String(Files.readAllBytes(new File(server.data, "live/1.txt").toPath())).trim();
            // Region one holds the http live element and is the main region; region two holds the
            // push element, whose src is PUSH and PUSH_LOCAL joined by '$'.
            HomeActivity home = start("<region top=\"0\" left=\"0\" width=\"960\" height=\"540\" mainflag=\"1\">"
                    + "<element type=\"31\" src=\"http://127.0.0.1/1\" life=\"0\"/></region>"
                    + "<region top=\"540\" left=\"960\" width=\"960\" height=\"540\">"
                    + "<element type=\"31\" src=\"" + PUSH + "$" + PUSH_LOCAL + "\" life=\"0\"/></region>", null);
            await("the live address from the server", () ->
                    find(home.baseView, VideoPlayerView.class, new ArrayList<>()).stream().anyMatch(v -> live.equals(v.path)));
            // the push source is handed to RTSPVideoService once it is connected, not lost
            await("the rtsp-push source", () -> home.rtsps.contains(PUSH) && home.mRTSPVideoService != null);
            await("the push player", () -> find(home.baseView, VlcPlayer.class, new ArrayList<>()).stream()
                    .anyMatch(v -> PUSH_LOCAL.equals(v.path)));
            // an error the engine reports on the stream replaces its player with a new one
            VlcPlayer push = find(home.baseView, VlcPlayer.class, new ArrayList<>()).get(0);
            // Reaches through the player's mMediaPlayer to its inner MediaPlayer and fires its
            // error listener with MEDIA_ERROR_UNKNOWN (1) and MEDIA_ERROR_IO (-1004).
            shadowOf((android.media.MediaPlayer) field(field(push, "mMediaPlayer"), "player")).invokeErrorListener(1, -1004);
            // v != push asks for a new instance on the same local address, not the old one still
            // listed.
            await("a new push player", () -> find(home.baseView, VlcPlayer.class, new ArrayList<>()).stream()
                    .anyMatch(v -> v != push && PUSH_LOCAL.equals(v.path)));

            // A Callobject is made on the element player directly, so its methods run as Java
            // calls without any page or bridge.
            ElementPlayerImpl.Callobject page = home.elementManager.getElementPlayer().new Callobject();
            // The five-argument openLive; the window it opens is found through inWindows, not
            // under baseView.
            page.openLive(live, 100, 100, 640, 360);
            await("the live window", () -> !inWindows(VideoPlayerView.class).isEmpty());
            assertEquals(live, inWindows(VideoPlayerView.class).get(0).path);
            page.closeLive();
            await("the live window to close", () -> inWindows(VideoPlayerView.class).isEmpty());
        } finally {
            // Stopped in finally, so a failed await does not leave port 1884 taken for the next
            // test.
            server.stop();
        }
    }

    /** The audio region plays its MP3 files in turn, the next on message 13. */
    @Test
    public void audioRegionPlaysFilesInTurn() throws Exception {
        // A region of zero size holding only two MP3 elements of life 1, so the second file comes
        // up after a short wait.
        HomeActivity home = start("<region top=\"0\" left=\"0\" width=\"0\" height=\"0\">"
                + "<element type=\"4\" src=\"/media/a.mp3\" life=\"1\"/>"
                + "<element type=\"4\" src=\"/media/b.mp3\" life=\"1\"/></region>", null);
        // Waits until the manager's private path field ends with b.mp3, meaning the player moved
        // on from a.mp3.
        awaitSecondFile(home.elementManager);
        // The list keeps its first entry after the move, so index 0 is still a.mp3.
        assertTrue(home.elementManager.mp3Lists.get(0).endsWith("/media/a.mp3"));
    }

    private void awaitSecondFile(ElementManager manager) {
        await("the second file", () -> {
            try {
                // BooleanSupplier cannot throw checked exceptions, so a reflection failure is
                // rethrown as AssertionError and fails the test at once.
                return ((String) field(manager, "path")).endsWith("/media/b.mp3");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Logo, clock (time plugin, task font) and weather plugin (server XML, one item per format). */
    @Test
    public void logoClockAndWeather() throws Exception {
        ServerStandIn server = new ServerStandIn(ServerStandIn.exampleCopy());
        server.mqttPort = 1884;
        server.start();
        try {
            // The audio element gives the template something to play; the two plugins carry a
            // clock item in font 2 and two weather items, one in font 2 and one with no font.
            start("<region top=\"0\" left=\"0\" width=\"0\" height=\"0\"><element type=\"4\" src=\"/media/a.mp3\" life=\"1\"/></region>"
                    + "<plugin x=\"1200\" y=\"700\" width=\"600\" height=\"100\" duration=\"10\""
                    + " datasrc=\"/interface/terminalplugin/time.php?mid=1+tplid=1\"><block>"
                    + "<item type=\"clock\" x=\"0\" y=\"0\" color=\"#FFFF00\" fontsize=\"60\" font=\"2\" format=\"hh:mm\"/>"
                    + "</block></plugin>"
                    + "<plugin x=\"1200\" y=\"300\" width=\"600\" height=\"300\" duration=\"5\""
                    + " datasrc=\"/interface/terminalplugin/weather.php?mid=1+tplid=1\"><block>"
                    + "<item type=\"weather\" x=\"0\" y=\"0\" width=\"600\" height=\"80\" color=\"#00FFFF\" fontsize=\"50\" font=\"2\" format=\"cityname\"/>"
                    + "<item type=\"weather\" x=\"0\" y=\"100\" width=\"600\" height=\"80\" color=\"#FFFFFF\" fontsize=\"40\" format=\"temperature\"/>"
                    + "</block></plugin>", null);
            // The city name comes from the server's weather XML, so its text appearing means that
            // data was fetched and shown.
            await("the weather", () -> inWindows(TextView.class).stream().anyMatch(t -> "北京".contentEquals(t.getText())));
            // Both are zero-padded HH:mm strings, so compareTo orders them by time; a clock read
            // at 09:41 with now at 09:42 passes, because the minute can turn between the two
            // reads.
            String now = new SimpleDateFormat("HH:mm").format(new Date());
            TextView clock = inWindows(TextView.class).stream()
                    .filter(t -> t.getText().toString().matches("\\d\\d:\\d\\d")).findFirst().get();
            assertTrue(clock.getText() + " ~ " + now, clock.getText().toString().compareTo(now) <= 0);
            // font 2 is FD/work/fonts/heiti.ttf, for the clock and the weather item alike
            assertSame(FontCache.get(InfoUtil.localWork + "/fonts/heiti.ttf"), clock.getTypeface());
            // The weather item of format cityname shows the city, and its typeface must be the
            // same instance as the clock's, both from font 2.
            TextView city = inWindows(TextView.class).stream().filter(t -> "北京".contentEquals(t.getText())).findFirst().get();
            assertSame(clock.getTypeface(), city.getTypeface());
            // The temperature item has no font attribute but still shows the server's range as one
            // text.
            assertTrue(inWindows(TextView.class).stream().anyMatch(t -> "12℃~20℃".contentEquals(t.getText())));
            // the XML item of format "city" shows at the task item "cityname"; "weather" has no task item: not shown
            assertTrue(inWindows(TextView.class).stream().noneMatch(t -> "晴".contentEquals(t.getText())));
            // The whole of the added windows may hold only one ImageView.
            assertEquals(1, inWindows(ImageView.class).size());
        } finally {
            server.stop();
        }
    }

    /** A text file in FD/xml/text/ is shown as a rolling window at the bottom, in its font. */
    @Test
    public void rollingText() throws Exception {
        // Size 60 and left and right 0, with a window from 2020-01-01 to 2099-12-31 and speed 1;
        // the font name is expected to map to work/fonts/heiti.ttf.
        start(null, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><shine><message id=\"2001\" content=\"Rolling 2001\""
                + " lastlogin=\"20200101000000\" font=\"黑体\" size=\"60\" left=\"0\" right=\"0\" hexcolor=\"FFFFFF\""
                + " hexbackground=\"AA0000\" sendDate=\"2020-01-01\" sendTime=\"00:00:00\" endDate=\"2099-12-31\""
                + " endTime=\"23:59:59\" speed=\"1\" tasktype=\"0\"/></shine>");
        await("the rolling text", () -> !inWindows(ShineTextView.class).isEmpty());
        ShineTextView view = inWindows(ShineTextView.class).get(0);
        TextTaskXml text = (TextTaskXml) field(view, "text");
        assertEquals("Rolling 2001", text.content);
        // 1080 - 60 = 1020: the strip's window starts one text size above the bottom edge of the
        // 1080-pixel screen.
        assertEquals(1080 - 60, ((android.view.WindowManager.LayoutParams) view.getLayoutParams()).y);
        // assertSame holds only if FontCache hands back one shared instance per path.
        assertSame(FontCache.get(InfoUtil.localWork + "/fonts/heiti.ttf"),
                ((android.text.TextPaint) field(view, "textPaint")).getTypeface());
    }

    /**
     * Activity pause mutes music and resume unmutes it (messages 3/4 do the same); messages
     * 17/16 turn the voice off and on. A template restarted while the voice is off does not keep
     * the old MP3 list.
     */
    @Test
    public void pauseResumeAndMute() throws Exception {
        HomeActivity home = start("<region top=\"0\" left=\"0\" width=\"0\" height=\"0\">"
                + "<element type=\"4\" src=\"/media/a.mp3\" life=\"1\"/>"
                + "<element type=\"4\" src=\"/media/b.mp3\" life=\"1\"/></region>", null);
        AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
        awaitSecondFile(home.elementManager);
        // The lifecycle pause must set isPause and mute the music stream; the resume after it must
        // unmute it.
        host.home.pause();
        assertTrue(home.isPause);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        host.home.resume();
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Messages wait in the paused looper, so each send is followed by host.run before its
        // effect is checked.
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_PAUSE);
        host.run(100);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_RESUME);
        host.run(100);
        assertTrue(!audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // Turns the voice off; VideoPlayerView.isVoiceOpen is static, so the test sets it back on
        // at the end.
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_PAUSE_SOUND);
        host.run(100);
        assertTrue(!VideoPlayerView.isVoiceOpen);
        // two restarts with the voice off: the second must not keep the first one's list
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_PLAY);
        host.run(1500);
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_PLAY);
        host.run(1500);
        assertEquals(2, home.elementManager.mp3Lists.size());
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_RESUME_SOUND);
        host.run(100);
        assertTrue(VideoPlayerView.isVoiceOpen);
    }

    /**
     * The page's playVoice(xml) speaks Chinese through the speech engine; a Tibetan call is
     * first said in Chinese, then played from the prerecorded clips, joined whole.
     */
    @Test
    public void speechAndTibetanClips() throws Exception {
        // Waits for start-up to go quiet first, since each start-up play empties the speech queue
        // and would drop this call.
        HomeActivity home = startWithoutTask();
        File sounds = new File("/extdata/work/show/sound/");
        sounds.mkdirs();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // Each clip gets 40 bytes from its name's hash plus the byte index, so the clips differ;
        // joined gets them in this order, and the output must match byte for byte.
        for (String clip : new String[] {"H", "1", "2", "CXS", "D", "CX", "Q"}) {
            byte[] bytes = new byte[40];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) (clip.hashCode() + i);
            }
            Files.write(new File(sounds, clip + ".mp3").toPath(), bytes);
            joined.write(bytes);
        }
        File tibetan = new File("/sdcard/MediaPlay/tibetan.mp3");
        try {
            ElementPlayerImpl.Callobject page = home.elementManager.getElementPlayer().new Callobject();
            // The name zangwen marks the call as Tibetan: its text must first be spoken as it
            // stands, then played from the clip files.
            page.playVoice("<Voice Num=\"1\" name=\"zangwen\">a 12号 b 抽血室 抽血</Voice>");
            await("spoken", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && "a 12号 b 抽血室 抽血"
                    .equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
            // Waits on the length alone, since the file grows while it is written, then compares
            // every byte.
            await("the Tibetan clips", () -> tibetan.length() == joined.size());
            assertArrayEquals(joined.toByteArray(), Files.readAllBytes(tibetan.toPath()));
        } finally {
            // The clip folder and the joined file sit outside the files dir, so they are removed
            // even when the test fails.
            for (File f : sounds.listFiles()) {
                f.delete();
            }
            tibetan.delete();
        }
    }

    /** The speech's error path: a malformed call leaves the engine no text, its error is told and the next call is spoken. */
    @Test
    public void speechGoesOnAfterAMalformedCall() throws Exception {
        HomeActivity home = startWithoutTask();
        ElementPlayerImpl.Callobject page = home.elementManager.getElementPlayer().new Callobject();
        // No closing tag: the engine is given no text for this call, and the next call below must
        // still be spoken.
        page.playVoice("<Voice Num=\"1\">");
        page.playVoice("<Voice Num=\"1\">next</Voice>");
        await("the next call spoken", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null
                && "next".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
    }

    /** The speed rule of rolling text: 1 is fastest, 40 slowest, any other value the middle. */
    @Test
    public void textSpeedRule() throws Exception {
        // Speed 1 gives 3.7, speed 40 gives 1, and 20, standing for any other value, gives the
        // middle value of 2.2.
        float[] expected = {3.7f, 1f, 2.2f};
        float[] speeds = {1, 40, 20};
        for (int i = 0; i < speeds.length; i++) {
            TextTaskXml text = new TextTaskXml();
            text.content = "x";
            text.font = "0";
            text.size = 40;
            text.hexcolor = "#FFFFFF";
            text.hexbackground = "#000000";
            text.speed = speeds[i];
            // Built straight on the application context; init runs with a null second argument and
            // no player started.
            ShineTextView view = new ShineTextView(org.robolectric.RuntimeEnvironment.getApplication());
            view.init(text, null);
            // Read from the private speed field, with a tolerance of 0.001 for float rounding.
            assertEquals(expected[i], (float) field(view, "speed"), 0.001f);
        }
    }

    /** In a region of two web elements: when the first ends, the next page, now playing, stays shown. */
    @Test
    public void nextWebPageOfARegionStaysShown() throws Exception {
        // Two web elements of life 1 in one region, so the second page comes up after about a
        // second.
        HomeActivity home = start("<region top=\"0\" left=\"0\" width=\"960\" height=\"540\">"
                + "<element type=\"60\" src=\"http://127.0.0.1/a.html\" life=\"1\"/>"
                + "<element type=\"60\" src=\"http://127.0.0.1/b.html\" life=\"1\"/></region>", null);
        await("the second page", () -> find(home.baseView, WebView.class, new ArrayList<>()).stream()
                .anyMatch(w -> String.valueOf(shadowOf(w).getLastLoadedUrl()).endsWith("b.html")));
        // A further 300 ms, so a hide that follows the first page's end would have run before the
        // check.
        host.run(300);
        assertEquals(View.VISIBLE, find(home.baseView, MyWebView.class, new ArrayList<>()).get(0).getVisibility());
    }

    /** The contents of the rolling strips shown. */
    private List<String> strips() {
        // Reads each strip's private text field, since the strip's content is checked, not the
        // text drawn.
        List<String> contents = new ArrayList<>();
        try {
            for (ShineTextView view : inWindows(ShineTextView.class)) {
                contents.add(((TextTaskXml) field(view, "text")).content);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return contents;
    }

    /** Two texts of one style roll in one strip; each keeps its own content, so a stopped one leaves it. */
    @Test
    public void mergedTextsKeepTheirOwnContent() throws Exception {
        // One style for both texts; only the id (%d) and content (%s) differ, so the two can be
        // merged into one strip.
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><shine><message id=\"%d\" content=\"%s\" lastlogin=\"20200101000000\""
                + " font=\"黑体\" size=\"60\" left=\"0\" right=\"0\" hexcolor=\"FFFFFF\" hexbackground=\"AA0000\" sendDate=\"2020-01-01\""
                + " sendTime=\"00:00:00\" endDate=\"2099-12-31\" endTime=\"23:59:59\" speed=\"1\" tasktype=\"0\"/></shine>";
        // Written before start, so both text files are there when the player first reads the
        // folder.
        File bravo = new File(InfoUtil.localXmlTextDir + "2002.xml");
        write(bravo, String.format(text, 2002, "BRAVO"));
        try {
            HomeActivity home = start(null, String.format(text, 2001, "ALPHA"));
            // One strip holding BRAVO, 20 spaces, then ALPHA; a second strip or another order
            // fails the wait.
            await("the merged strip", () -> strips().equals(List.of("BRAVO" + " ".repeat(20) + "ALPHA")));
            // Stopping 2001 must take only ALPHA out of the merged strip and leave BRAVO rolling
            // alone.
            home.elementManager.getElementPlayer().new Callobject().stopText(2001);
            await("BRAVO alone, not " + strips(), () -> strips().equals(List.of("BRAVO")));
        } finally {
            // Removed in finally, so 2002 is not found in the text folder in a later test.
            write(bravo, null);
        }
    }
}
