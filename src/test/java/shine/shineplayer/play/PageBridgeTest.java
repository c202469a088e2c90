package shine.shineplayer.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.JavascriptBridge;

import shine.shineplayer.HomeActivity;
import shine.shineplayer.InfoUtil;
import shine.shineplayer.PlayerHost;
import shine.shineplayer.web.LiveBean;
import shine.shineplayer.web.MyWebView;

/**
 * The web element's page bridge: Callobject's methods reach the page through the platform
 * WebView (task 201 of src/test/data/xwalk: one web element showing play1's page.html).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PageBridgeTest {

    private PlayerHost host;
    private HomeActivity home;

    private static void copy(String from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File(from).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Starts the player with task 201 and waits for its web element; returns the platform WebView in it. */
    private WebView startWebElement() throws Exception {
        host = new PlayerHost();
        File fd = host.app.getFilesDir();
        copy("src/test/data/xwalk/201.xml", new File(fd, "xml/xml/201.xml"));
        copy("src/test/data/play1/files/xml/html/page.html", new File(fd, "xml/html/page.html"));
        copy("src/test/data/play1/files/boot/data/play1/bg1.png", new File(fd, "boot/data/play1/bg1.png"));
        home = host.start();
        long end = System.currentTimeMillis() + 20000;
        while (find(home.baseView) == null) {
            assertTrue("no web element", System.currentTimeMillis() < end);
            host.run(100);
        }
        return (WebView) find(home.baseView).getChildAt(0);
    }

    private static MyWebView find(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof MyWebView) {
                return (MyWebView) group.getChildAt(i);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.app.scheduledThreadPool.shutdownNow();
            home.elementManager.stopPlay();
            home.homeHandler.removeCallbacksAndMessages(null);
            home.taskManager.handler.removeCallbacksAndMessages(null);
            home.elementManager.handler.removeCallbacksAndMessages(null);
        }
    }

    /** On a device: the page loads, gets window.Callobject when it loads, and a page call reaches Callobject. */
    @Test
    public void pageGetsCallobjectOnLoad() throws Exception {
        WebView web = startWebElement();
        ShadowWebView page = shadowOf(web);
        assertEquals("file://" + InfoUtil.localHtmlFileDir + "page.html", page.getLastLoadedUrl());
        JavascriptBridge bridge = (JavascriptBridge) page.getJavascriptInterface("_xwalk_Callobject");
        assertNull(page.getJavascriptInterface("Callobject"));

        // The platform reports the page's end; the page's window.Callobject is defined over the bridge.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        String js = page.getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window[\"_xwalk_Callobject\"]") && js.contains("window[\"Callobject\"]=o"));
        for (String name : new String[] {"getMac", "getDateTime", "getVolume", "openLive", "sendMqtt"}) {
            assertTrue(name, js.contains("\"" + name + "\""));
        }
        // What page.html asks for.
        assertEquals("[\"A1:B2:C3:D4:E5:F6\"]", bridge.call("getMac", "[]"));
        assertTrue(bridge.call("getDateTime", "[]").matches("\\[\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d [1-7]\"]"));
    }

    /** The home screen handler's queued message of that kind. */
    private Message queued(int what) {
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getTarget() == home.homeHandler && m.what == what) {
                return m;
            }
        }
        return null;
    }

    /** Arguments are converted to the parameter types, overloads picked by count, results returned as JSON. */
    @Test
    public void argumentsAndResultsAreConverted() throws Exception {
        WebView web = startWebElement();
        JavascriptBridge bridge = (JavascriptBridge) shadowOf(web).getJavascriptInterface("_xwalk_Callobject");

        // String from a number and from null; void gives nothing back.
        assertNull(bridge.call("setSchoolId", "[42]"));
        assertEquals("[\"42\"]", bridge.call("getSchoolId", "[]"));
        bridge.call("setSchoolId", "[null]");
        assertEquals("[null]", bridge.call("getSchoolId", "[]"));

        // int from a numeric string and from a fraction.
        int max = home.getSystemService(AudioManager.class).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bridge.call("setVolume", "[\"0\"]");
        assertEquals("[0]", bridge.call("getVolume", "[]"));
        bridge.call("setVolume", "[100.7]");
        assertEquals("[" + max + "]", bridge.call("getVolume", "[]"));

        // The overload taking that many arguments.
        bridge.call("openLive", "[\"rtsp://127.0.0.1/1\"]");
        assertNull(((LiveBean) queued(35).obj).array);
        home.homeHandler.removeMessages(35);
        bridge.call("openLive", "[\"rtsp://127.0.0.1/1\",1,2,\"640\",360]");
        assertArrayEquals(new int[] {1, 2, 640, 360}, ((LiveBean) queued(35).obj).array);
        home.homeHandler.removeMessages(35);

        // String[] from an array.
        File img = new File("/sdcard/assets/img/xwalk.jpg");
        img.getParentFile().mkdirs();
        img.createNewFile();
        bridge.call("deleteImg", "[[\"xwalk.jpg\"]]");
        assertFalse(img.exists());

        // No marked method of that name or count: nothing happens and nothing comes back.
        assertNull(bridge.call("getMac", "[1]"));
        assertNull(bridge.call("hashCode", "[]"));
    }

    /** However many starts are asked for at once, one template chain plays: a call reaches the page once. */
    @Test
    public void oneChainPlaysWhateverTheStarts() throws Exception {
        startWebElement();
        for (int i = 0; i < 3; i++) {
            home.homeHandler.sendEmptyMessage(HomeActivity.MSG_PLAY);
        }
        host.run(3000);
        home.elementManager.loadJsMethod("once()");
        host.run(200);
        int calls = 0;
        for (int i = 0; i < home.baseView.getChildCount(); i++) {
            if (home.baseView.getChildAt(i) instanceof MyWebView) {
                calls += java.util.Collections.frequency(PlayerHost.scripts((WebView) ((MyWebView) home.baseView.getChildAt(i)).getChildAt(0)), "once()");
            }
        }
        assertEquals(1, calls);
    }

    /** playMW on a device without /sdcard/MediaPlay: the clip plays and the page gets playMWFinish(). */
    @Test
    public void playMWMakesItsFolder() throws Exception {
        File mw = new File("/sdcard/MediaPlay/MW.wav");
        mw.delete();
        mw.getParentFile().delete();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mw.getPath()), new ShadowMediaPlayer.MediaInfo(100, 0));
        WebView web = startWebElement();
        PlayerHost.pageObject(web).playMW("UklGRg==");
        host.run(500);
        assertTrue(PlayerHost.scripts(web).contains("playMWFinish()"));
        mw.delete();
    }
}
