/*
 * Checks that a player started with a task XML and its media already in its files directory takes
 * down the loading overlay and shows that task's image instead of the no-task text. The stored
 * files are put in place first, then the player starts and the paused main looper is advanced four
 * seconds before the screen is checked.
 */
package shine.shineplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import shine.shineplayer.loading.LoadingView;
import shine.shineplayer.view.image.ShineSingleImageView;

/** The player's start with a stored task (StartWithoutTasksTest: without; each start is a new process). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartTest {

    /**
     * Depth-first search in child order that returns the first view of the type that is shown; a
     * match that is not shown is skipped, but its children are still searched. Returns null when
     * nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void storedTaskPlaysAfterLoadingOverlay() throws Exception {
        PlayerHost host = new PlayerHost();
        File files = host.app.getFilesDir();
        // Both copies come before host.start(), so the task and its media are already stored when
        // the player starts.
        PlayerHost.copy(new File("stubs/server/example/tasks/1001.xml"), new File(files, "xml/xml/1001.xml"));
        PlayerHost.copy(new File("stubs/server/example/media"), new File(files, "boot/data/media"));
        HomeActivity home = host.start();
        assertNotNull(LoadingView.loadingView); // shown by the start
        host.run(4000);
        assertFalse(LoadingView.loadingView.getView().isAttachedToWindow());
        View decor = home.getWindow().getDecorView();
        ShineSingleImageView image = find(decor, ShineSingleImageView.class);
        assertNotNull(image);
        assertTrue(image.path.endsWith("boot/data/media/example.png"));
        assertNotNull(image.getDrawable());
        assertNull(decor.findViewWithTag("media_no_task_bg"));
    }
}
