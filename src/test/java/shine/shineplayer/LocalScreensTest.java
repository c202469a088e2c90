package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import shine.shineplayer.setting.MediaSetActivity;
import stubs.server.ServerStandIn;

/**
 * Jobs J2-J8: the player's own screens and inputs, started from HomeActivity and driven by keys,
 * touches, page calls and broadcasts as the user and the device would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class LocalScreensTest {

    private final PlayerHost host = new PlayerHost();
    private ServerStandIn server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the player with the given network.ini (mac.ini A1:B2:C3:D4:E5:F6). */
    private HomeActivity start(String commuip) throws Exception {
        File files = Files.createTempDirectory("player").toFile();
        File ini = new File(files, "work/show/system/network.ini");
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), ("[showserver]\ncommuip=" + commuip + "\ncommuport=9995\nftpip=" + commuip
                + "\nftpusr=ftpuser\nftppasswd=ftppass\nftpport=2121\ndelay=10\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(files, "mac.ini").toPath(), "A1:B2:C3:D4:E5:F6".getBytes(StandardCharsets.UTF_8));
        System.setProperty("player.files", files.getPath());
        HomeActivity home = host.start();
        host.run(500);
        return home;
    }

    private void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void await(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            host.run(100);
        }
    }

    /** The next activity the player started, opened as Android would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T opened(Class<T> type) {
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void shot(Activity activity, String name) throws Exception {
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(b));
        host.save(b, new File("target/screens-local/" + name + ".png"));
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** J2: MENU opens the media settings; a bad IP or MAC is refused, a good pair is saved and used. */
    @Test
    public void mediaSettingsFromMenuKeyPointThePlayerAtTheServer() throws Exception {
        server = new ServerStandIn(ServerStandIn.exampleCopy()).start();
        HomeActivity home = start("127.0.0.2");
        key(home, KeyEvent.KEYCODE_MENU);
        MediaSetActivity set = opened(MediaSetActivity.class);
        EditText ip = set.findViewById(R.id.ethernet_set_address_edit);
        EditText mac = set.findViewById(R.id.ethernet_set_mask_edit);
        await("settings read", 3000, () -> "127.0.0.2".equals(ip.getText().toString())
                && "A1B2C3D4E5F6".equals(mac.getText().toString()));
        assertEquals("20.0.0(20)", ((TextView) set.findViewById(R.id.version_name)).getText().toString());
        shot(set, "j2-media-settings");

        ip.setText("127.0.0.256");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("bad IP refused", 3000, () -> "请输入正确的IP地址。".equals(ShadowToast.getTextOfLatestToast()));
        ip.setText("127.0.0.1");
        mac.setText("0a1b2c3d4e5");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("bad MAC refused", 3000, () -> "请输入正确的MAC地址。".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(read(InfoUtil.localIniFilePath).contains("commuip=127.0.0.2"));

        mac.setText("0a1b2c3d4e5f");
        set.findViewById(R.id.ethernet_set_commit).performClick();
        await("saved", 3000, () -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0A:1B:2C:3D:4E:5F", read(InfoUtil.localNetWork));
        assertTrue(read(InfoUtil.localIniFilePath).contains("commuip=127.0.0.1\n"));
        // message 14: the player re-reads the settings and syncs with the server now named
        host.run(300);
        assertEquals("127.0.0.1", InfoUtil.serverSrc);
        assertEquals("0A:1B:2C:3D:4E:5F", InfoUtil.macAddress);
        await("sync with the new server", 5000, () -> {
            List<Map<String, String>> posts = server.posts("/admin/open/shinemission/updatepublishmission");
            return !posts.isEmpty() && "0A1B2C3D4E5F".equals(posts.get(posts.size() - 1).get("mac"));
        });
    }
}
