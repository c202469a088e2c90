/*
 * Starts the player's HomeActivity through PlayerHost on a fresh folder of device files, then
 * drives its screens and inputs with key events, touches, calls on the page object and manifest
 * broadcasts. Each test checks what the player shows (toasts, view text, dialogs), what it writes
 * (network.ini, the MAC file, listscreen.ini) and InfoUtil's statics. Tests that need a server
 * also check the requests it received. Every test must call start first, because await and opened
 * only make progress by running the host's main looper, and the @After method then stops the host
 * and any server so that neither outlives the test.
 */
package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shine.shineplayer.dialog.SmartClassPasswordDialog;
import shine.shineplayer.dialog.SmartClassSettingDialog;
import shine.shineplayer.setting.InfoActivity;
import shine.shineplayer.setting.ListSetActivity;
import shine.shineplayer.setting.MediaSetActivity;
import stubs.server.ServerStandIn;

/**
 * The player's own screens and inputs, started from HomeActivity and driven by keys,
 * touches, page calls and broadcasts as the user and the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class LocalScreensTest {

    /**
     * One host per test instance: it owns the main looper's pacing, the activities the player
     * opened and the intents it started, which several tests inspect through host.started.
     */
    private final PlayerHost host = new PlayerHost();
    /**
     * Only tests that talk to a server assign this, so it stays null in the others.
     */
    private ServerStandIn server;

    @After
    public void stopServer() {
        // No sync or reconnect of this test's player may reach the next test's stand-in.
        host.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** A stored task whose one element is a web page (type 60), for the page calls. */
    private static final String WEB_TASK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shine><tasks>"
            + "<task id=\"1001\" name=\"web\" lastlogin=\"20200101000000\" type=\"1\" pri=\"1\" repeat=\"0\""
            + " cycle=\"1111111\" startdate=\"2020-01-01\" starttime=\"00:00:00\" stopdate=\"2099-12-31\""
            + " stoptime=\"23:59:59\"><template id=\"1\" width=\"1920\" height=\"1080\" life=\"600\" background=\"/media/bg.png\">"
            + "<region top=\"0\" left=\"0\" width=\"1920\" height=\"1080\">"
            + "<element type=\"60\" src=\"about:blank\" life=\"600\"/></region></template></task></tasks></shine>";

    /** Starts the player with the given network.ini (mac.ini A1:B2:C3:D4:E5:F6) and stored task. */
    private HomeActivity start(String commuip) throws Exception {
        // With no task, only network.ini and mac.ini are written, so the player starts with
        // nothing to play.
        return start(commuip, null);
    }

    private HomeActivity start(String commuip, String task) throws Exception {
        // A new temporary folder for each call, so one test's files never appear in another's
        // copy.
        File files = Files.createTempDirectory("player").toFile();
        if (task != null) {
            // A stored task is a file named by its id under xml/xml, matching the id 1001 inside
            // WEB_TASK.
            new File(files, "xml/xml").mkdirs();
            Files.write(new File(files, "xml/xml/1001.xml").toPath(), task.getBytes(StandardCharsets.UTF_8));
            // The template's background /media/bg.png is looked up under boot/data/media, so a
            // real PNG copied there gives the template a readable background.
            new File(files, "boot/data/media").mkdirs();
            Files.copy(new File("stubs/server/example/media/example.png").toPath(),
                    new File(files, "boot/data/media/bg.png").toPath());
        }
        // Both commuip and ftpip take the given address; the ports and FTP account are fixed,
        // which lets the settings-dialog test check that the FTP entries survive a save.
        File ini = new File(files, "work/show/system/network.ini");
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), ("[showserver]\ncommuip=" + commuip + "\ncommuport=9995\nftpip=" + commuip
                + "\nftpusr=ftpuser\nftppasswd=ftppass\nftpport=2121\ndelay=10\n").getBytes(StandardCharsets.UTF_8));
        // The colon form stored here is the one the media settings screen later shows without
        // colons, and the device settings dialog shows as is.
        Files.write(new File(files, "mac.ini").toPath(), "A1:B2:C3:D4:E5:F6".getBytes(StandardCharsets.UTF_8));
        // PlayerHost.start copies the folder named by this property into the app's files dir.
        System.setProperty("player.files", files.getPath());
        // InfoUtil keeps the files dir of the first test of this class in its static paths
        PlayerHost.copy(files, new File(InfoUtil.localMainDir));
        // Creates HomeActivity and runs it through start, resume and visible before returning.
        HomeActivity home = host.start();
        // StatFs for InfoUtil's folder must be registered after the copy, so free-space checks
        // there report this machine's disk.
        PlayerHost.registerDisk(new File(InfoUtil.localMainDir));
        // the player's start-up: its services are bound 2 s after its start
        await("services bound", 10000, () -> home.mBinderService != null);
        return home;
    }

    /**
     * Sends both halves of a press to the activity, so handlers that act on key-down and those
     * that act on key-up each see it.
     */
    private void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /**
     * The condition is checked before the looper is run, so one that already holds returns at
     * once. Otherwise the looper runs in 100 ms slices until the condition holds or the wall clock
     * passes the end; with 3000 ms that is about thirty slices.
     */
    private void await(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** The activity of that class the player started, once the host has opened it as Android would. */
    private <T extends Activity> T opened(Class<T> type) {
        // The host lists an activity as soon as it is set up, but its decor has no size until laid
        // out; shot would then create a 0-wide bitmap, which Bitmap.createBitmap rejects.
        await(type.getSimpleName() + " opened", 3000, () -> host.activity(type) != null
                && host.activity(type).getWindow().getDecorView().isLaidOut());
        return host.activity(type);
    }

    /**
     * Only the activity's own decor is drawn here; dialogs are separate windows, so the dialog
     * tests use host.screen() instead.
     */
    private void shot(Activity activity, String name) throws Exception {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(b));
        host.save(b, new File("target/screens-local/" + name + ".png"));
    }

    /**
     * Reads the whole file as UTF-8 for exact or contains checks against the ini files the player
     * writes.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** MENU (or message 52) opens the media settings; a bad IP or MAC is refused, a good pair is saved and used. */
    @Test
    public void mediaSettingsFromMenuKeyPointThePlayerAtTheServer() throws Exception {
        // the FTP settings the screen always writes
        server = new ServerStandIn(ServerStandIn.exampleCopy());
        server.ftpPort = 21;
        server.ftpUser = "mediauser";
        server.ftpPassword = "CHANGE_ME";
        server.start();
        // The player starts with a commuip other than the one the screen saves later, so the later
        // sync with the new MAC can only follow the saved settings.
        HomeActivity home = start("127.0.0.2");
        // Deleting the example media first means its return proves a download made after the new
        // sync.
        File media = new File(InfoUtil.localMainDir, "boot/data/media/example.png");
        media.delete();
        key(home, KeyEvent.KEYCODE_MENU);
        MediaSetActivity set = opened(MediaSetActivity.class);
        EditText ip = set.findViewById(R.id.ethernet_set_address_edit);
        EditText mac = set.findViewById(R.id.ethernet_set_mask_edit);
        // The fields are filled after the screen opens, so the test waits; the MAC appears as the
        // twelve hex digits of mac.ini without colons.
        await("settings read", 3000, () -> "127.0.0.2".equals(ip.getText().toString())
                && "A1B2C3D4E5F6".equals(mac.getText().toString()));
        assertEquals("20.0.0(20)", ((TextView) set.findViewById(R.id.version_name)).getText().toString());
        shot(set, "j2-media-settings");

        // The last octet is above 255, so the commit must show the IP refusal toast.
        ip.setText("127.0.0.256");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("bad IP refused", 3000, () -> "请输入正确的IP地址。".equals(ShadowToast.getTextOfLatestToast()));
        ip.setText("127.0.0.1");
        // The IP is now valid but the MAC has eleven hex digits, one short of twelve, so the
        // commit stops at the MAC check.
        mac.setText("0a1b2c3d4e5");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("bad MAC refused", 3000, () -> "请输入正确的MAC地址。".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused commit wrote network.ini: it still holds the address the player started
        // with.
        assertTrue(read(InfoUtil.localIniFilePath).contains("commuip=127.0.0.2"));
        // a MAC file that cannot be written is not reported as saved
        new File(InfoUtil.localNetWork).delete();
        new File(InfoUtil.localNetWork).mkdirs();
        mac.setText("0a1b2c3d4e5f");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        // A fixed run is used here because the check is that the toast does not change, which no
        // await could wait for.
        host.run(500);
        assertEquals("请输入正确的MAC地址。", ShadowToast.getTextOfLatestToast());
        // Removes the directory again so the next commit can write the MAC file.
        new File(InfoUtil.localNetWork).delete();

        mac.setText("0a1b2c3d4e5f");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("saved", 3000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The twelve typed digits are stored upper-cased, in colon-separated pairs.
        assertEquals("0A:1B:2C:3D:4E:5F", read(InfoUtil.localNetWork));
        // The trailing newline makes the check match the whole value, not just a prefix of a
        // longer one.
        assertTrue(read(InfoUtil.localIniFilePath).contains("commuip=127.0.0.1\n"));
        // message 14: the player re-reads the settings and syncs with the server now named
        host.run(300);
        // Saving also updates InfoUtil's server and MAC in memory, which the next sync uses.
        assertEquals("127.0.0.1", InfoUtil.serverSrc);
        assertEquals("0A:1B:2C:3D:4E:5F", InfoUtil.macAddress);
        // The last post is checked, so that an earlier sync cannot satisfy the wait; its mac field
        // is the new MAC without colons.
        await("sync with the new server", 5000, () -> {
            List<Map<String, String>> posts = server.posts("/admin/open/shinemission/updatepublishmission");
            return !posts.isEmpty() && "0A1B2C3D4E5F".equals(posts.get(posts.size() - 1).get("mac"));
        });
        // The long wait covers the task download and the media fetch over FTP that follow the
        // sync.
        await("the synced task's media", 20000, () -> media.isFile());
        // message 52 (the password dialog of other flavors) opens the same screen
        set.finish();
        // Sent straight to the home handler, as the password dialog would send it.
        home.homeHandler.sendEmptyMessage(HomeActivity.MSG_OPEN_MEDIA_SET);
        host.run(100);
        opened(MediaSetActivity.class);
    }

    /** The list-screen settings and the version screen, started by intent. */
    @Test
    public void listScreenSettingsAndVersionInfoOpenByIntent() throws Exception {
        // No server is needed here; both screens read and write only local files.
        HomeActivity home = start("127.0.0.2");
        home.startActivity(new Intent(home, InfoActivity.class));
        InfoActivity info = opened(InfoActivity.class);
        // The same version string as on the media settings screen.
        assertEquals("20.0.0(20)", ((TextView) info.findViewById(R.id.version_name)).getText().toString());
        shot(info, "j4-info");

        home.startActivity(new Intent(home, ListSetActivity.class));
        ListSetActivity list = opened(ListSetActivity.class);
        EditText ip = list.findViewById(R.id.listscreen_set_address_edit);
        EditText address = list.findViewById(R.id.listscreen_set_mask_edit);
        EditText volume = list.findViewById(R.id.ethernet_set_volume_edit);
        // Without listscreen.ini the screen fills in address 1 and volume 50.
        await("defaults without listscreen.ini", 3000, () -> "1".equals(address.getText().toString())
                && "50".equals(volume.getText().toString()));
        View save = list.findViewById(R.id.listscreen_set_commit);
        ip.setText("not an ip");
        save.performClick();
        await("bad IP refused", 3000, () -> "请输入正确的IP地址。".equals(ShadowToast.getTextOfLatestToast()));
        ip.setText("127.0.0.1");
        // The IP is valid now, but a volume of 101 is refused while 80 is accepted below.
        volume.setText("101");
        save.performClick();
        await("bad volume refused", 3000, () -> "叫号音量错误。".equals(ShadowToast.getTextOfLatestToast()));
        // A refused commit creates no file at all.
        assertTrue(!new File(InfoUtil.localListIniFilePath).exists());
        // a file that cannot be written is not reported as saved
        new File(InfoUtil.localListIniFilePath).mkdirs();
        volume.setText("80");
        save.performClick();
        host.run(500);
        assertEquals("叫号音量错误。", ShadowToast.getTextOfLatestToast());
        new File(InfoUtil.localListIniFilePath).delete();
        address.setText("7");
        volume.setText("80");
        save.performClick();
        await("saved", 3000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file is exactly three lines, in the order ip, address, volume.
        assertEquals("ip=127.0.0.1\naddress=7\nvolume=80\n", read(InfoUtil.localListIniFilePath));
        host.run(300);
        // After the save the player reloads the file, so InfoUtil's address now reads 7.
        assertEquals(Integer.valueOf(7), InfoUtil.getAddress());
        shot(list, "j3-list-settings");
        // opened again, the screen shows what was saved
        home.startActivity(new Intent(home, ListSetActivity.class));
        ListSetActivity again = opened(ListSetActivity.class);
        // A reopened screen shows the saved IP rather than an empty field, proving it reads the
        // file it wrote.
        await("saved values read", 3000, () -> "127.0.0.1".equals(((EditText) again.findViewById(
                R.id.listscreen_set_address_edit)).getText().toString()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A key of the password dialog's keyboard pressed: the KeyboardView hands its code to the listener. */
    private void touchKey(KeyboardView keyboard, int code) {
        for (Keyboard.Key k : keyboard.getKeyboard().getKeys()) {
            if (k.codes[0] == code) {
                KeyboardView.OnKeyboardActionListener listener = org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                        keyboard, "getOnKeyboardActionListener");
                listener.onPress(code);
                listener.onKey(code, k.codes);
                listener.onRelease(code);
                host.run(60);
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    /**
     * Each digit character becomes its numeric key code, e.g. '8' minus '0' gives 8; the other
     * keys used here have negative codes.
     */
    private void type(KeyboardView keyboard, String digits) {
        for (char c : digits.toCharArray()) {
            touchKey(keyboard, c - '0');
        }
    }

    /**
     * Five quick key-ups and the page's openSettingDialog() open the password dialog; a wrong
     * password leaves it open, the right one opens the device settings dialog (message 34), whose
     * tabs switch and whose save reaches BroadReceiverImpl.
     */
    @Test
    public void passwordAndDeviceSettingsDialogs() throws Exception {
        // The stored web task is needed so that a WebView exists for the page-bridge half of the
        // test.
        HomeActivity home = start("127.0.0.2", WEB_TASK);
        await("web page playing", 10000, () -> find(home.baseView, WebView.class) != null);
        for (int i = 0; i < 4; i++) {
            key(home, KeyEvent.KEYCODE_DPAD_UP);
        }
        // The pause splits the presses: four quick ones, then a fifth too late to join them.
        host.run(1700);
        key(home, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue("four key-ups, a pause, one more: no dialog", ShadowDialog.getLatestDialog() == null);
        // These four and the press just before them make five quick key-ups, which must open the
        // password dialog.
        for (int i = 0; i < 4; i++) {
            key(home, KeyEvent.KEYCODE_DPAD_UP);
        }
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SmartClassPasswordDialog && dialog.isShowing());
        KeyboardView keyboard = dialog.findViewById(R.id.popup_keyboard);
        TextView shown = dialog.findViewById(R.id.password_input);
        type(keyboard, "8023");
        // Each typed digit is shown as an asterisk followed by a space, so four digits give four
        // stars.
        assertEquals("* * * * ", shown.getText().toString());
        host.save(host.screen(), new File("target/screens-local/j5-password.png"));
        // Six digits that match no password leave the dialog open.
        type(keyboard, "18");
        assertTrue("wrong password keeps the dialog", dialog.isShowing());
        // Each -3 removes the last digit, so two of them take six stars back to four.
        touchKey(keyboard, -3);
        touchKey(keyboard, -3);
        assertEquals("* * * * ", shown.getText().toString());
        // The -2 key closes the dialog without starting any activity.
        touchKey(keyboard, -2);
        assertTrue(!dialog.isShowing());
        assertTrue(host.started.isEmpty());

        // the page asks for the dialog through the bridge
        WebView web = find(home.baseView, WebView.class);
        // The page object is called directly, just as a page script calling openSettingDialog
        // through the bridge would.
        PlayerHost.pageObject(web).openSettingDialog();
        host.run(200);
        Dialog second = ShadowDialog.getLatestDialog();
        // A new dialog instance must open; the closed one is not reused.
        assertTrue(second != dialog && second instanceof SmartClassPasswordDialog && second.isShowing());
        // without /extdata/work/show/MSettings.ini the password of this build is 2000; it sends message 34
        type((KeyboardView) second.findViewById(R.id.popup_keyboard), "2000");
        host.run(300);
        assertTrue(!second.isShowing());
        Dialog settings = ShadowDialog.getLatestDialog();
        assertTrue(settings instanceof SmartClassSettingDialog && settings.isShowing());
        // The info tab shows the MAC of mac.ini in its colon form.
        assertEquals("A1:B2:C3:D4:E5:F6", ((TextView) settings.findViewById(R.id.info_mac_text)).getText().toString());
        // Each tab click shows its own panel and hides the panel shown before it.
        settings.findViewById(R.id.text_terminal).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.terminal_relative).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.info_relative).getVisibility());
        settings.findViewById(R.id.text_set).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.set_relative).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.terminal_relative).getVisibility());
        // The server field's hint is the current commuip; the typed text replaces it on save.
        assertEquals("127.0.0.2", ((EditText) settings.findViewById(R.id.set_serve_edit)).getHint().toString());
        ((EditText) settings.findViewById(R.id.set_serve_edit)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.set_ip_edit)).setText("192.0.2.50");
        ((EditText) settings.findViewById(R.id.set_net_edit)).setText("255.255.255.0");
        ((EditText) settings.findViewById(R.id.set_gate_edit)).setText("192.0.2.1");
        ((EditText) settings.findViewById(R.id.set_dns_edit)).setText("192.0.2.2");
        host.save(host.screen(), new File("target/screens-local/j5-settings-set-tab.png"));
        // The save must write the new server as both commuip and ftpip, keep the FTP port and user
        // from network.ini, and update InfoUtil's server, own IP and gateway in memory.
        settings.findViewById(R.id.smart_save).performClick();
        host.run(500);
        String ini = read(InfoUtil.localIniFilePath);
        assertTrue(ini, ini.contains("commuip=127.0.0.1\n") && ini.contains("ftpip=127.0.0.1\n")
                && ini.contains("ftpport=2121\n") && ini.contains("ftpusr=ftpuser\n"));
        assertEquals("127.0.0.1", InfoUtil.serverSrc);
        assertEquals("192.0.2.50", InfoUtil.selfIp);
        assertEquals("192.0.2.1", InfoUtil.gate);
        settings.findViewById(R.id.text_info).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.info_relative).getVisibility());
        settings.findViewById(R.id.smart_close).performClick();
        assertTrue(!settings.isShowing());
    }

    /** Keys of a keyboard-wedge reader, buffered until ENTER, reach the page as onRawInput. */
    @Test
    public void wedgeKeysReachThePageOnEnter() throws Exception {
        HomeActivity home = start("127.0.0.2", WEB_TASK);
        await("web page playing", 10000, () -> find(home.baseView, WebView.class) != null);
        WebView web = find(home.baseView, WebView.class);
        // Digits and a letter key; the letter arrives lower-case because the events carry no meta
        // state.
        for (int code : new int[] {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_9}) {
            key(home, code);
        }
        host.run(200);
        // Nothing is sent before ENTER; String.valueOf covers a WebView that has loaded no URL
        // yet.
        assertTrue(!String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("onRawInput"));
        key(home, KeyEvent.KEYCODE_ENTER);
        host.run(200);
        // ENTER sends the whole buffer at once, as a javascript URL calling onRawInput with the
        // four characters.
        assertEquals("javascript:onRawInput('04a9')", shadowOf(web).getLastLoadedUrl());
        key(home, KeyEvent.KEYCODE_7);
        key(home, KeyEvent.KEYCODE_ENTER);
        host.run(200);
        assertEquals("the buffer starts again", "javascript:onRawInput('7')", shadowOf(web).getLastLoadedUrl());
        // a SHIFT key, which has no character, adds nothing to what the page gets
        for (int code : new int[] {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_ENTER}) {
            key(home, code);
        }
        host.run(200);
        // SHIFT adds no character and leaves no meta state on the next event, so B still arrives
        // lower-case.
        assertEquals("javascript:onRawInput('5b')", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Android's part of a broadcast: each receiver the manifest registers for the intent is
     * created and given it.
     */
    private void broadcast(Intent intent) throws Exception {
        // Only receivers declared in the manifest are found; each is created through its
        // no-argument constructor and called with the application context. The looper then runs so
        // that anything they posted or started is carried out.
        for (android.content.pm.ResolveInfo r : host.app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor()
                    .newInstance()).onReceive(host.app, intent);
        }
        host.run(300);
    }

    /** PACKAGE_ADDED for this app (data "package:shine.shineplayer") starts HomeActivity. */
    @Test
    public void packageAddedForThisAppStartsThePlayer() throws Exception {
        start("127.0.0.2");
        // The data names this app's own package id, which is what the manifest receiver matches
        // on.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
        // Exactly one manifest receiver matches the intent, so broadcast calls one receiver.
        assertEquals(1, host.app.getPackageManager().queryBroadcastReceivers(added, 0).size());
        // The receiver is still called for another package, but it must start nothing.
        broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        assertTrue("another package starts nothing", host.started.isEmpty());
        broadcast(added);
        assertEquals(1, host.started.size());
        Intent started = host.started.get(0);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // The receiver is not an activity, so its start needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    private static View findByName(View v, String simpleName) {
        // Matches on the simple class name, so a view class can be found without importing it.
        if (v.getClass().getSimpleName().equals(simpleName)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View t = findByName(((ViewGroup) v).getChildAt(i), simpleName);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * With open_app_index=1 a touch opens the meeting login; a wrong or empty password is
     * refused, the right one opens the booking screen, which books, lists and deletes meetings on
     * the server. Index 2 starts the map app (then the player exits).
     */
    @Test
    public void touchOpensMeetingBookingAndTheOtherApps() throws Exception {
        // start returns the server itself, so it is assigned in one step.
        server = new ServerStandIn(ServerStandIn.exampleCopy()).start();
        // This time commuip is the server's own address, so the player connects and syncs from the
        // start.
        HomeActivity home = start("127.0.0.1");
        // the sync after the connect stops every task the server does not list: the booked one comes after it
        await("the first sync", 15000, () -> !server.posts("/admin/open/shinemission/getmissioncontent").isEmpty());
        // Index 1 makes a touch open the meeting login, and pwd holds the hash of the password the
        // login compares typed input against.
        File config = new File(InfoUtil.enterAppIniFilePath);
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("open_app_index=1\npwd=" + new shine.shineplayer.meeting.MD5().stringto("1234") + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // 23 × 60 + 54 gives 1434, so a test begun at 23:56 blocks until after midnight.
        PlayerHost.minuteOfDay(0, 23 * 60 + 54); // a booking needs more than 5 minutes left in the day
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (100, 100) is all the home screen needs to open the login.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Activity login = opened(shine.shineplayer.meeting.MeetingLoginActivity.class);
        shot(login, "j6-meeting-login");
        View ok = login.findViewById(R.id.meeting_login_btn1);
        // The field is still empty, so the login refuses before any password check.
        ok.performClick();
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.meeting_login_et1)).setText("9999");
        ok.performClick();
        await("wrong password refused", 3000, () -> "您输入的密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) login.findViewById(R.id.meeting_login_et1)).setText("1234");
        ok.performClick();
        Activity edit = opened(shine.shineplayer.meeting.MeetingEditActivity.class);
        ViewGroup rows = edit.findViewById(R.id.meeting_edit_tablayout);
        // The edit screen builds one row per region the server returned.
        assertEquals("the server's two regions", 2, rows.getChildCount());
        ((EditText) rows.findViewWithTag("1")).setText("周会");
        ((EditText) edit.findViewById(R.id.meeting_edit_et3)).setText("5");
        shot(edit, "j6-meeting-edit");
        edit.findViewById(R.id.meeting_edit_btn1).performClick();
        await("booked on the server", 5000, () -> meetingPost("submitdata") != null);
        Map<String, String> post = meetingPost("submitdata");
        assertEquals("A1:B2:C3:D4:E5:F6", post.get("mac"));
        // The posted JSON maps region ids to names and adds timelong from the duration field.
        assertEquals("{\"1\":\"周会\",\"2\":\"临时会议\",\"timelong\":\"5\"}", post.get("MeetingData"));
        // the server publishes the meeting as task 1500000001 (id 1 plus 1500000000)
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // The only "00:00:00" in WEB_TASK is its start time, so the task runs today from 23:58:00
        // to 23:59:59. The edit screen finishes once the player finds it stored.
        Files.write(new File(InfoUtil.localXmlFileDir + "1500000001.xml").toPath(), WEB_TASK.replace("1001", "1500000001")
                .replace("name=\"web\"", "name=\"周会\" tasktype=\"1\"").replace("2020-01-01", today).replace("2099-12-31", today)
                .replace("00:00:00", "23:58:00").getBytes(StandardCharsets.UTF_8));
        await("published", 8000, edit::isFinishing);

        // A second login by touch, because the finished edit screen has closed.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        login = opened(shine.shineplayer.meeting.MeetingLoginActivity.class);
        ((EditText) login.findViewById(R.id.meeting_login_et1)).setText("1234");
        login.findViewById(R.id.meeting_login_btn1).performClick();
        edit = opened(shine.shineplayer.meeting.MeetingEditActivity.class);
        // The manager entry opens a dialog listing booked meetings, each with a DelImageView for
        // deleting it.
        edit.findViewById(R.id.meeting_edit_manager_llayout).performClick();
        await("meeting list", 3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && findByName(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DelImageView") != null);
        host.save(host.screen(), new File("target/screens-local/j6-meeting-list.png"));
        findByName(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "DelImageView").performClick();
        host.run(100);
        // Deleting asks for confirmation in a further dialog; its yes button sends the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.meeting_choose_btnyes).performClick();
        await("deleted on the server", 5000, () -> meetingPost("deletedata") != null);
        post = meetingPost("deletedata");
        // The delete names the published task id, not the booking's own id.
        assertEquals("1500000001", post.get("id"));
        // The server has removed the meeting from its stored list.
        assertTrue(read(new File(server.data, "meetings.json").getPath()).contains("\"meetings\":[]"));
        // Closed here so only HomeActivity remains when ENTER is sent to it.
        edit.finish();

        // index 2: the map app, then the player exits
        otherApp("2", "com.example.digitalmap", "com.example.digitalmap.MainActivity");
    }

    /** With open_app_index=0 and an interactive task stored, ENTER starts the interactive app. */
    @Test
    public void enterOpensTheInteractiveApp() throws Exception {
        start("127.0.0.2");
        new File(InfoUtil.localActiveXmlFileDir).mkdirs();
        // An empty file is enough: the player only needs to find a stored interactive task.
        Files.write(new File(InfoUtil.localActiveXmlFileDir + "7.xml").toPath(), new byte[0]);
        otherApp("0", "cn.interactive", "cn.interactive.activity.SplashActivity");
    }

    /** The app of that index, installed on the device, is started on ENTER, then the player exits. */
    private void otherApp(String index, String pkg, String activity) throws Exception {
        new File(InfoUtil.enterAppIniFilePath).getParentFile().mkdirs();
        // Overwrites any earlier ini, so only the index matters for ENTER.
        Files.write(new File(InfoUtil.enterAppIniFilePath).toPath(), ("open_app_index=" + index + "\n").getBytes(StandardCharsets.UTF_8));
        // The host rejects starts of unknown activities (checkActivities is on), so the other
        // app's activity must be registered.
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName(pkg, activity));
        // Earlier intents stay in the list; the new one is read at this index.
        int before = host.started.size();
        key(host.home.get(), KeyEvent.KEYCODE_ENTER);
        // The player ends its process with System.exit, which the host turns into its exited flag
        // rather than ending the JVM.
        assertTrue("then the player exits", host.runUntil(() -> host.exited, 5000));
        assertEquals(activity, host.started.get(before).getComponent().getClassName());
    }

    /**
     * Returns the first request to the meeting interface whose action field matches, or null
     * before any has arrived.
     */
    private Map<String, String> meetingPost(String action) {
        for (Map<String, String> p : server.posts("/interface/meet/config/index.php")) {
            if (action.equals(p.get("action"))) {
                return p;
            }
        }
        return null;
    }
}
