package shine.shineplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import shine.shineplayer.ftpdownload.FtpDownloadService;

/**
 * The host's part of running the player under Robolectric, as Android would do it: services that
 * the player binds are created and handed to bindService (a service in a process of its own is
 * reached through transactions and ends with that process), started services are created and
 * started, activities the player starts are created and shown over the one below, a shown
 * SurfaceView gets its surface, the main looper runs in step with real time, and the screen
 * (activity and overlay windows) can be saved as a picture. Its shadows, listed in
 * robolectric.properties, play the device for the player: the JPEG encoder, sound played in real
 * time, the media engine, a ready speech engine, a SystemClock.sleep that sleeps, messages handled
 * at the wall clock's time, and the web engine's record of each script a page was given.
 */
public class PlayerHost {

    public final ShineApp app = (ShineApp) RuntimeEnvironment.getApplication();
    public ActivityController<HomeActivity> home;
    /** Every intent the player started an activity with, in order (this app's and other apps'). */
    public final List<Intent> started = new ArrayList<>();
    /** The activities of this app started over HomeActivity, the top one last. */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Set once the player's process has ended (System.exit): the host then runs nothing more. */
    public volatile boolean exited;
    private static volatile PlayerHost current;

    /**
     * Copies the device's files (network.ini, stored tasks, ...) from the folder -Dplayer.files,
     * then creates and shows HomeActivity. Robolectric creates each service the player binds, as
     * Android would, once robolectric.bindRealServices is set.
     */
    public HomeActivity start() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        // with real graphics, view animations run as Android runs them, moved on by each drawn frame
        ShadowView.setUseRealViewAnimations(ShadowView.useRealGraphics());
        // the clock goes with the wall clock from the start: a frame comes when the clock reaches it
        // (Robolectric's own would each move the clock on by a frame, an animation seconds in no time)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // each start is a new process: the player's singletons start empty
        shine.shineplayer.loading.LoadingView.loadingView = null;
        ReflectionHelpers.setStaticField(BroadUtil.class, "SELF", null);
        ReflectionHelpers.setStaticField(shine.shineplayer.view.image.ImageCache.class, "cache", null);
        ReflectionHelpers.setStaticField(shine.shineplayer.view.tts.TtsPlayer.class, "TV_SELF", null);
        BroadUtil.dlOrderList.clear();
        BroadUtil.downLoadService = false;
        shine.shineplayer.server.SocketServerService.taskId = null;
        shine.shineplayer.server.SocketServerService.taskTimestamp = null;
        shine.shineplayer.server.MstarTimerAdjust.ftpdownSegmentXmls.clear();
        FtpDownloadService.downFlg = false;
        FtpDownloadService.dlmap.clear();
        if (Boolean.getBoolean("player.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        copy(new File(System.getProperty("player.files", "src/test/player")), app.getFilesDir());
        registerDisk(app.getFilesDir());
        current = this;
        watchExits();
        device();
        ranTo = System.currentTimeMillis();
        clockAt = SystemClock.uptimeMillis();
        stepping = true;
        home = Robolectric.buildActivity(HomeActivity.class).create();
        if (onCreated != null) {
            onCreated.accept(home.get());
        }
        home.start().postCreate(null).resume().visible().topActivityResumed(true);
        stepping = false;
        return home.get();
    }

    /** Called with HomeActivity after its onCreate, before it is shown (set before start()). */
    public java.util.function.Consumer<HomeActivity> onCreated;

    /**
     * The device the player runs on: an Ethernet network with this machine's address, the
     * system's package installer, intents that no activity takes fail, services of another
     * process run as that process, and the media engine opens what a device opens.
     */
    private void device() throws Exception {
        ShadowConnectivityManager network = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter install = new IntentFilter(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        install.addDataScheme("content");
        install.addDataScheme("file");
        install.addDataType("application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, install);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.checkActivities(true);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (service.processName != null && !service.processName.equals(app.getApplicationInfo().processName)) {
                new RemoteProcess(new ComponentName(app, service.name)).bindable();
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(DeviceMediaPlayer.media::get);
    }

    /** The page object the player gave this web view (held by the web view stand-in's bridge). */
    public static shine.shineplayer.play.ElementPlayerImpl.Callobject pageObject(android.webkit.WebView web) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("_xwalk_Callobject");
        java.lang.reflect.Field target = bridge.getClass().getDeclaredField("target");
        target.setAccessible(true);
        return (shine.shineplayer.play.ElementPlayerImpl.Callobject) target.get(bridge);
    }

    /** Each script the player ran in this web view's page (loadUrl("javascript:...")), in order. */
    public static List<String> scripts(WebView web) {
        return ((PageWebView) Shadow.extract(web)).scripts;
    }

    /**
     * Waits, in real time, for a minute of the day (in the default zone) from the first up to the
     * second, for what can only be tried then (a window that closed today); returns that minute.
     */
    public static int minuteOfDay(int from, int to) throws InterruptedException {
        while (true) {
            java.util.Calendar now = java.util.Calendar.getInstance();
            int minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE);
            if (minute >= from && minute < to) {
                return minute;
            }
            Thread.sleep(1000);
        }
    }

    /** StatFs of that folder, made if missing, reports this machine's disk, as Android reports its storage. */
    public static void registerDisk(File dir) {
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, (int) (dir.getTotalSpace() / 4096), (int) (dir.getFreeSpace() / 4096),
                (int) (dir.getUsableSpace() / 4096));
    }

    /**
     * Deletes what the player stored (tasks, media, downloads, MQTT state) in InfoUtil's folders,
     * which stay those of a test class's first player: the next test's player finds none of it.
     */
    public static void clearStoredFiles() {
        for (String dir : new String[] {"xml", "boot", "update", "bedMqttFile"}) {
            delete(new File(InfoUtil.localMainDir, dir));
        }
    }

    static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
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

    /** The wall clock's time up to which the main looper's clock has gone; 0 while no player runs. */
    private long ranTo;
    /** Whether the host runs the main looper (in start() and run()); a test that steps it itself keeps its clock. */
    private volatile boolean stepping;

    /** The main looper's clock at ranTo. */
    private long clockAt;

    /**
     * Moves the main looper's clock on by the real time since it last moved, while the player runs;
     * what a test moved it on by itself meanwhile counts towards that time.
     */
    private void catchUp() {
        long now = System.currentTimeMillis();
        if (ranTo > 0) {
            long behind = now - ranTo - (SystemClock.uptimeMillis() - clockAt);
            if (behind > 0) {
                org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(behind));
            }
            ranTo = now;
            clockAt = SystemClock.uptimeMillis();
        }
    }

    /**
     * The main looper's clock goes with the wall clock, as on a device: each message is handled at
     * the time it is handled (Robolectric handles all that are due at a clock that stands still,
     * in the lifecycle steps of start() too).
     */
    @Implements(Handler.class)
    public static class WallClockHandler {
        @RealObject
        Handler handler;

        @Implementation
        protected void dispatchMessage(android.os.Message msg) {
            if (current != null && current.stepping && Looper.myLooper() == Looper.getMainLooper()) {
                current.catchUp();
            }
            org.robolectric.util.reflector.Reflector.reflector(Dispatch.class, handler).dispatchMessage(msg);
        }
    }

    @org.robolectric.util.reflector.ForType(Handler.class)
    interface Dispatch {
        @org.robolectric.util.reflector.Direct
        void dispatchMessage(android.os.Message msg);
    }

    /** Runs the main looper for the given time, in steps of real time, drawing a frame after each. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        stepping = true;
        while (System.currentTimeMillis() < end && !exited) {
            try {
                Thread.sleep(Math.max(0, ranTo + 16 - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
            try {
                catchUp();
                ShadowLooper.idleMainLooper();
                startRequestedServices();
                startRequestedActivities();
                giveSurfaces();
                drawFrame();
            } catch (RuntimeException e) {
                if (!exited) {
                    throw e;
                }
                // what the player asked the system for before its process ended still happens
                Intent intent;
                while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                    started.add(intent);
                }
            }
        }
        stepping = false;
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

    /**
     * Closes the player as Android closes it: each activity, the top one first, is paused,
     * stopped and destroyed; HomeActivity's onDestroy ends the process, whose services, MQTT
     * connection and timers go with it. A player never started has nothing to close.
     */
    public void stop() {
        if (home == null) {
            return;
        }
        List<ActivityController<? extends Activity>> all = new ArrayList<>(activities);
        all.add(0, home);
        for (int i = all.size() - 1; i >= 0 && !exited; i--) {
            try {
                ActivityController<? extends Activity> c = all.get(i);
                (i == all.size() - 1 ? c.pause() : c).stop().destroy();
            } catch (ProcessExit e) {
                // the services the activity unbound are destroyed as the process ends
                ShadowLooper.idleMainLooper();
            }
        }
        shine.shineplayer.mqtt.MQTTManager mqtt = shine.shineplayer.server.SocketServerService.mqttManager;
        if (mqtt != null) {
            // a connect still on its way (it starts a second after the service) ends with the process too
            for (int i = 0; i < 30 && ReflectionHelpers.getField(mqtt, "client") == null; i++) {
                SleepingSystemClock.sleep(100);
            }
            mqtt.close();
            ReflectionHelpers.setField(mqtt, "client", null);
            for (String timer : new String[] {"disposable", "disLost"}) {
                io.reactivex.disposables.Disposable d = ReflectionHelpers.getField(mqtt, timer);
                if (d != null) {
                    d.dispose();
                }
            }
        }
        // and its threads and timers: nothing it scheduled runs on
        app.threadPool.shutdownNow();
        app.scheduledThreadPool.shutdownNow();
        io.reactivex.schedulers.Schedulers.shutdown();
        io.reactivex.schedulers.Schedulers.start();
        ranTo = 0;
    }

    /** System.exit of the player's code, seen by the host instead of ending the JVM. */
    static class ProcessExit extends SecurityException {
    }

    /** The service process a call of this thread is in, if any. */
    private static final ThreadLocal<RemoteProcess> remoteCall = new ThreadLocal<>();

    /**
     * A System.exit in the player's code ends its process, not the JVM: in a call into a service
     * of another process it ends that process; elsewhere the player's, and the host stops.
     */
    @SuppressWarnings("removal")
    private static void watchExits() {
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                if (remoteCall.get() != null) {
                    remoteCall.get().dead = true;
                    throw new ProcessExit();
                }
                PlayerHost host = current;
                if (host != null && StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().startsWith("shine.shineplayer.")
                        && !f.getClassName().startsWith(PlayerHost.class.getName())))) {
                    host.exited = true;
                    throw new ProcessExit();
                }
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }
        });
    }

    /**
     * A service of another process (android:process): calls reach it as transactions; when its
     * process exits during a call, the caller gets DeadObjectException, as the binder driver
     * reports it, and the next bind starts a new process.
     */
    private class RemoteProcess extends Binder {
        final ComponentName component;
        IBinder service;
        boolean dead;

        RemoteProcess(ComponentName component) {
            this.component = component;
        }

        void bindable() {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, this);
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (dead) {
                throw new DeadObjectException();
            }
            remoteCall.set(this);
            try {
                if (service == null) {
                    Intent intent = new Intent().setComponent(component);
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent)
                            .create().get().onBind(intent);
                }
                boolean done = service.transact(code, data, reply, flags);
                if (!dead) {
                    return done;
                }
            } catch (ProcessExit e) {
                // its process ended during the call
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            } finally {
                remoteCall.remove();
            }
            new RemoteProcess(component).bindable();
            throw new DeadObjectException();
        }
    }

    private final Set<View> drawn = Collections.newSetFromMap(new IdentityHashMap<>());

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
        List<View> windows = windows();
        drawn.retainAll(windows);
        for (View view : windows) {
            if (view.getWidth() > 0 && view.getHeight() > 0 && view.isShown() && (drawn.add(view) | view.isDirty())) {
                android.graphics.Picture frame = new android.graphics.Picture();
                draw(view, frame.beginRecording(view.getWidth(), view.getHeight()));
                frame.endRecording();
            }
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    /** Draws a window at the frame's time (ViewRootImpl sets its AttachInfo.mDrawingTime before it draws). */
    private static void draw(View window, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        window.draw(canvas);
    }

    private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * A SurfaceView that is shown gets its surface (surfaceCreated, surfaceChanged with its size),
     * and loses it (surfaceDestroyed) once it is hidden or gone from its window.
     */
    private void giveSurfaces() {
        Set<SurfaceView> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        for (View window : windows()) {
            findShown(window, shown);
        }
        for (SurfaceView view : shown) {
            if (surfaces.add(view)) {
                SurfaceHolder holder = view.getHolder();
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            if (!shown.contains(view)) {
                surfaces.remove(view);
                for (SurfaceHolder.Callback callback : callbacks(view)) {
                    callback.surfaceDestroyed(view.getHolder());
                }
            }
        }
    }

    private static List<SurfaceHolder.Callback> callbacks(SurfaceView view) {
        return new ArrayList<>(((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).getCallbacks());
    }

    private static void findShown(View view, Set<SurfaceView> found) {
        if (view instanceof SurfaceView && view.isShown() && view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findShown(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Starts each activity the player asked for: one of this app is created and shown over the
     * one below, which is paused, and the one below resumes when it finishes; HomeActivity, the
     * task's root, is brought to the front rather than started again. Other apps' activities are
     * only recorded.
     */
    private void startRequestedActivities() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            started.add(intent);
            ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
            if (found == null || !app.getPackageName().equals(found.activityInfo.packageName)
                    || found.activityInfo.name.equals(HomeActivity.class.getName())) {
                continue;
            }
            top().pause();
            try {
                activities.add(Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == activities.size() - 1;
                activities.remove(i);
                (wasTop ? c.pause() : c).stop().destroy();
                if (windows().contains(c.get().getWindow().getDecorView())) {
                    c.get().getWindowManager().removeViewImmediate(c.get().getWindow().getDecorView());
                }
                if (wasTop) {
                    top().resume();
                }
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? home : activities.get(activities.size() - 1);
    }

    /** The activity of that class the player started last and that is still open, or null. */
    public <T extends Activity> T activity(Class<T> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (type.isInstance(activities.get(i).get())) {
                return type.cast(activities.get(i).get());
            }
        }
        return null;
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

    /**
     * Draws the activity and the windows added to the WindowManager into one picture of the screen,
     * each window where the window manager places it: by the gravity and offsets it was given (a
     * dialog centred), which it keeps apart from the LayoutParams object the app may change later.
     */
    public Bitmap screen() {
        View decor = home.get().getWindow().getDecorView();
        android.util.DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(decor, canvas);
        drawVideo(decor, canvas);
        for (View view : windows()) {
            if (view == decor || !view.isShown()) {
                continue;
            }
            WindowManager.LayoutParams params = ReflectionHelpers.getField(view.getViewRootImpl(), "mWindowAttributes");
            Rect at = new Rect();
            Gravity.apply(params.gravity, view.getWidth(), view.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    params.x, params.y, at);
            // each window has a surface of its own, of its size: nothing is drawn outside it, and
            // what one leaves saved on its canvas ends with it
            int saved = canvas.save();
            canvas.translate(at.left, at.top);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            draw(view, canvas);
            drawVideo(view, canvas);
            canvas.restoreToCount(saved);
        }
        return bitmap;
    }

    /** The picture of each shown surface a media player plays into: the engine's frame, plain mid-grey. */
    private void drawVideo(View window, Canvas canvas) {
        for (SurfaceView view : surfaces) {
            if (view.getRootView() == window && DeviceMediaPlayer.playsInto(view.getHolder())) {
                int[] in = new int[2];
                view.getLocationInWindow(in);
                android.graphics.Paint grey = new android.graphics.Paint();
                grey.setColor(0xFF808080);
                canvas.drawRect(in[0], in[1], in[0] + view.getWidth(), in[1] + view.getHeight(), grey);
            }
        }
    }

    public void save(Bitmap bitmap, File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The device's JPEG encoder for YuvImage, which Robolectric leaves without one (its native
     * compressToJpeg writes nothing): the NV21 picture is turned into a bitmap and compressed.
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int w = image.getWidth();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int vu = w * image.getHeight() + (y / 2) * w + (x / 2) * 2;
                    int l = (yuv[y * w + x] & 0xFF) - 16;
                    int v = (yuv[vu] & 0xFF) - 128;
                    int u = (yuv[vu + 1] & 0xFF) - 128;
                    int r = Math.max(0, Math.min(255, (int) (1.164 * l + 1.596 * v)));
                    int g = Math.max(0, Math.min(255, (int) (1.164 * l - 0.813 * v - 0.391 * u)));
                    int b = Math.max(0, Math.min(255, (int) (1.164 * l + 2.018 * u)));
                    argb[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | r << 16 | g << 8 | b;
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** The device's sound output: a write returns once its samples have played, in real time. */
    @Implements(AudioTrack.class)
    public static class RealTimeAudioTrack extends ShadowAudioTrack {
        @RealObject
        AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            play(size * 2);
            return size;
        }

        @Implementation
        @Override
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            play(size);
            return super.native_write_byte(data, offset, size, format, blocking);
        }

        private void play(int bytes) {
            int frame = track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
            SleepingSystemClock.sleep(bytes / frame * 1000L / track.getSampleRate());
        }
    }

    /**
     * The device's media engine, a plain stand-in: a local file that can be read opens as 5 s of
     * 1920x1080 video (an audio file as sound alone), a stream URL as live 1920x1080 video that
     * plays until stopped; a missing or unreadable file fails to open, as on a device. Media
     * that a test describes with addMediaInfo plays as described.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        static final Map<DataSource, MediaInfo> media = new ConcurrentHashMap<>();
        private static final Set<DeviceMediaPlayer> players = Collections.synchronizedSet(Collections.newSetFromMap(new java.util.WeakHashMap<>()));
        @RealObject
        MediaPlayer player;
        private boolean video;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            open(path);
            super.setDataSource(path);
        }

        @Implementation(minSdk = 26)
        @Override
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
            open(uri.toString());
            super.setDataSource(context, uri, headers, cookies);
        }

        private void open(String location) throws IOException {
            Uri uri = Uri.parse(location);
            boolean file = uri.getScheme() == null || "file".equals(uri.getScheme());
            if (file && !new File(uri.getPath()).canRead()) {
                throw new IOException("setDataSource failed.: status=0x80000000");
            }
            video = !location.toLowerCase().matches(".*\\.(mp3|wav|aac|amr|ogg)");
            MediaInfo info = new MediaInfo(file ? 5000 : -1, 0);
            if (!file) {
                info.events.clear();
                info.scheduleEventAtOffset(Integer.MAX_VALUE, (mp, shadow) -> { });
            }
            media.put(DataSource.toDataSource(location), info);
            players.add(this);
        }

        /** Whether a player shows video on that surface: it plays or is paused there. */
        static boolean playsInto(SurfaceHolder holder) {
            synchronized (players) {
                for (DeviceMediaPlayer p : players) {
                    if (p.video && (p.getState() == State.STARTED || p.getState() == State.PAUSED)
                            && ReflectionHelpers.getField(p.player, "mSurfaceHolder") == holder) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void invokePreparedListener() {
            MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            if (video && sized != null) {
                sized.onVideoSizeChanged(player, 1920, 1080);
            }
            super.invokePreparedListener();
        }

        @Implementation
        @Override
        protected int getVideoWidth() {
            return video && getState() != State.PREPARING && getState() != State.INITIALIZED ? 1920 : super.getVideoWidth();
        }

        @Implementation
        @Override
        protected int getVideoHeight() {
            return video && getState() != State.PREPARING && getState() != State.INITIALIZED ? 1080 : super.getVideoHeight();
        }
    }

    /** The device's speech engine is there: it reports ready once it is bound, as Android does. */
    @Implements(TextToSpeech.class)
    public static class ReadyTextToSpeech extends ShadowTextToSpeech {
        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
            }
        }
    }

    /** SystemClock.sleep sleeps the calling thread in real time, while the looper's clock goes on with it. */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class SleepingSystemClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The web engine's page: it is given every script the player runs in it, kept in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            if (url != null && url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:".length()));
            }
            super.loadUrl(url, headers);
        }
    }
}
