package shine.shineplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import shine.shineplayer.loading.LoadingView;

/**
 * The player's start: runs HomeActivity for -Dplayer.seconds (default 60) on a 1920x1080
 * landscape screen and saves a picture of the screen as the loading overlay goes (screen-000) and every -Dplayer.shotSeconds (default 5) under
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
        // The loading overlay goes as soon as the update check ends: its last frame is screen-000.
        host.onCreated = home -> home.baseView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
            }

            public void onChildViewRemoved(View parent, View overlay) {
                if (LoadingView.loadingView != null && overlay == LoadingView.loadingView.getView()) {
                    Bitmap screen = host.screen();
                    overlay.measure(MeasureSpec.makeMeasureSpec(screen.getWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(screen.getHeight(), MeasureSpec.EXACTLY));
                    overlay.layout(0, 0, screen.getWidth(), screen.getHeight());
                    overlay.draw(new Canvas(screen));
                    try {
                        host.save(screen, new File("target/screens/screen-000.png"));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        host.start();
        for (long t = 0; t < seconds; t += shotSeconds) {
            host.run(Math.min(shotSeconds, seconds - t) * 1000);
            host.save(host.screen(), new File(String.format("target/screens/screen-%03d.png", t + shotSeconds)));
        }
    }
}
