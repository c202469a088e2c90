/*
 * Full-screen player for cast requests. onCreate splits the "flag" extra into addresses and
 * creates LibVLC, then hands itself to the main screen's handler so it can be closed from there.
 * Playback starts when the surface exists: surfaceCreated calls play(0), and each completion plays
 * the next address, wrapping to the first. Surface loss and onDestroy both release the current
 * player; LibVLC is released last, after the player.
 */
package shine.shineplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.media.MediaPlayer;

import shine.shineplayer.log.GLog;

/**
 * 投屏播放：全屏依次循环播放extra "flag"中以"|"分隔的地址，消息43时由主界面关闭
 */
public class VlcCastActivity extends Activity implements SurfaceHolder.Callback {

    private String[] paths;
    private int index;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVLC;
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
        String flag = getIntent().getStringExtra("flag");
        // A missing extra yields no addresses; "a|b|c" gives three, the pipe escaped because split
        // takes a regex.
        paths = flag == null ? new String[0] : flag.split("\\|");
        libVLC = new LibVLC(this);
        ShineApp shineApp = (ShineApp) getApplication();
        if (shineApp.getHandler() != null) {
            // Posted only when the main screen has registered a handler; otherwise nothing can
            // close this screen by message.
            shineApp.getHandler().obtainMessage(HomeActivity.MSG_SET_VLC_CAST_ACTIVITY, this).sendToTarget();
        }
    }

    private void play(int position) {
        // Any earlier player is stopped and released before a new one is built, so at most one
        // plays.
        releasePlayer();
        // Without addresses or a surface nothing plays; surfaceCreated calls again once a surface
        // exists.
        if (paths.length == 0 || surfaceHolder == null) {
            return;
        }
        // Wraps around: with three addresses, finishing index 2 calls play(3), and 3 % 3 gives 0.
        index = position % paths.length;
        GLog.info("cast play:" + paths[index]);
        mediaPlayer = new MediaPlayer(new Media(libVLC, Uri.parse(paths[index])));
        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.getVLCVout().setVideoView(surfaceView);
        mediaPlayer.getVLCVout().attachViews();
        // prepareAsync returns at once; playback starts from this callback when media is ready.
        mediaPlayer.setOnPreparedListener(mp -> mp.start());
        // Reads index at completion time, so the loop follows whatever play last set.
        mediaPlayer.setOnCompletionListener(mp -> play(index + 1));
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Playback needs the surface, so it starts here rather than in onCreate.
        surfaceHolder = holder;
        play(0);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so a later play call returns early instead of drawing on a dead surface.
        surfaceHolder = null;
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Released after the player, which was built from it.
        libVLC.release();
    }
}
