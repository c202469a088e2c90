/*
 * Checks that a player started with nothing stored shows, four seconds on, the no-task text
 * (tagged media_no_task_bg and holding HomeActivity.baseText) with no image view, once the loading
 * overlay is gone.
 */
package shine.shineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import shine.shineplayer.loading.LoadingView;
import shine.shineplayer.view.image.ShineSingleImageView;

/** The player's start without stored tasks. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartWithoutTasksTest {

    @Test
    public void noTaskTextWithoutTasks() throws Exception {
        PlayerHost host = new PlayerHost();
        HomeActivity home = host.start();
        host.run(4000);
        assertFalse(LoadingView.loadingView.getView().isAttachedToWindow());
        TextView text = (TextView) home.getWindow().getDecorView().findViewWithTag("media_no_task_bg");
        assertEquals(HomeActivity.baseText, text.getText().toString());
        // StartTest.find only counts shown views, so a hidden image view would not fail this
        // check.
        assertNull(StartTest.find(home.getWindow().getDecorView(), ShineSingleImageView.class));
    }
}
