package shine.shineplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import shine.shineplayer.ftpdownload.FtpDownloadService;

/**
 * The host's part of running the player under Robolectric, as Android would do it: services that
 * the player binds are created and handed to bindService, started services are created and
 * started, the main looper runs in step with real time, and the screen (activity and overlay
 * windows) can be saved as a picture.
 */
public class PlayerHost {

    public final ShineApp app = (ShineApp) RuntimeEnvironment.getApplication();
    public ActivityController<HomeActivity> home;

    /**
     * Copies the device's files (network.ini, stored tasks, ...) from the folder -Dplayer.files,
     * then creates and shows HomeActivity. Robolectric creates each service the player binds, as
     * Android would, once robolectric.bindRealServices is set.
     */
    public HomeActivity start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // with real graphics, view animations run as Android runs them, moved on by each drawn frame
        ShadowView.setUseRealViewAnimations(ShadowView.useRealGraphics());
        shine.shineplayer.loading.LoadingView.loadingView = null; // each start is a new process
        if (Boolean.getBoolean("player.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        copy(new File(System.getProperty("player.files", "src/test/player")), app.getFilesDir());
        registerDisk(app.getFilesDir());
        home = Robolectric.buildActivity(HomeActivity.class).create();
        if (onCreated != null) {
            onCreated.accept(home.get());
        }
        home.start().postCreate(null).resume().visible().topActivityResumed(true);
        return home.get();
    }

    /** Called with HomeActivity after its onCreate, before it is shown (set before start()). */
    public java.util.function.Consumer<HomeActivity> onCreated;

    /** The page object the player gave this web view (held by the web view stand-in's bridge). */
    public static shine.shineplayer.play.ElementPlayerImpl.Callobject pageObject(android.webkit.WebView web) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_xwalk_Callobject");
        java.lang.reflect.Field target = bridge.getClass().getDeclaredField("target");
        target.setAccessible(true);
        return (shine.shineplayer.play.ElementPlayerImpl.Callobject) target.get(bridge);
    }

    /** StatFs of that folder reports this machine's disk, as Android reports its storage. */
    public static void registerDisk(File dir) {
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
                (int) (dir.getUsableSpace() / 4096));
    }

    static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            to.getParentFile().mkdirs();
            java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper for the given time, in steps of real time, drawing a frame after each. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        long frameEnd = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long step = 16;
            frameEnd += step;
            try {
                Thread.sleep(Math.max(0, frameEnd - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS);
            startRequestedServices();
            drawFrame();
        }
    }

    /** Runs the player until the condition holds, for at most ms; whether it came to hold. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(100);
        }
        return true;
    }

    private final java.util.Set<View> drawn = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Draws each window that is new or invalidated, at the frame's time, as Android's ViewRootImpl
     * does on each frame (under Robolectric a window has no valid surface, so ViewRootImpl draws
     * nothing): views that change as they are drawn (view animations, a rolling text) move on.
     * Only with real graphics (@GraphicsMode NATIVE); the frame is recorded, not rasterized.
     */
    private void drawFrame() {
        if (!ShadowView.useRealGraphics()) {
            return;
        }
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        drawn.retainAll(windows.getViews());
        for (View view : windows.getViews()) {
            if (view.getWidth() > 0 && view.getHeight() > 0 && view.isShown() && (drawn.add(view) | view.isDirty())) {
                android.graphics.Picture frame = new android.graphics.Picture();
                draw(view, frame.beginRecording(view.getWidth(), view.getHeight()));
                frame.endRecording();
            }
        }
    }

    /** Draws a window at the frame's time (ViewRootImpl sets its AttachInfo.mDrawingTime before it draws). */
    private static void draw(View window, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        window.draw(canvas);
    }

    private ServiceController<FtpDownloadService> ftpService;
    private int ftpStartId;

    /**
     * Starts each service the player asked startService for, creating it first when it is not
     * running, and destroys it when the player stops it or it stops itself with its last start id.
     */
    private void startRequestedServices() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            if (isFtpService(intent)) {
                destroyFtpService();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (isFtpService(intent)) {
                if (ftpService == null) {
                    ftpService = Robolectric.buildService(FtpDownloadService.class, intent).create();
                }
                ftpService.withIntent(intent).startCommand(0, ++ftpStartId);
            }
        }
        if (ftpService != null && shadowOf(ftpService.get()).isStoppedBySelf()
                && shadowOf(ftpService.get()).getStopSelfId() == ftpStartId) {
            destroyFtpService();
        }
    }

    private static boolean isFtpService(Intent intent) {
        return intent.getComponent() != null
                && intent.getComponent().getClassName().equals(FtpDownloadService.class.getName());
    }

    private void destroyFtpService() {
        if (ftpService != null) {
            ftpService.destroy();
            ftpService = null;
        }
    }

    /** Draws the activity and the windows added to the WindowManager into one picture. */
    public Bitmap screen() {
        Activity activity = home.get();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(decor, canvas);
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view == decor || !view.isShown()) {
                continue;
            }
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            // each window has a surface of its own, of its size: nothing is drawn outside it, and
            // what one leaves saved on its canvas ends with it
            int saved = canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            draw(view, canvas);
            canvas.restoreToCount(saved);
        }
        return bitmap;
    }

    public void save(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
