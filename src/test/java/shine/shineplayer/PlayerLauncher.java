package shine.shineplayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

/**
 * The player's start: runs HomeActivity for -Dplayer.seconds (default 60) on a 1920x1080
 * landscape screen and saves a picture of the screen at the start and every -Dplayer.shotSeconds (default 5) under
 * target/screens/. Not a test: surefire skips it unless asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerLauncher {

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("player.seconds", 60);
        long shotSeconds = Long.getLong("player.shotSeconds", 5);
        PlayerHost host = new PlayerHost();
        host.start();
        host.save(host.screen(), new File("target/screens/screen-000.png"));
        for (long t = 0; t < seconds; t += shotSeconds) {
            host.run(Math.min(shotSeconds, seconds - t) * 1000);
            host.save(host.screen(), new File(String.format("target/screens/screen-%03d.png", t + shotSeconds)));
        }
    }
}
