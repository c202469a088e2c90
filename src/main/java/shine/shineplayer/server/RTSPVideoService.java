/*
 * Plays RTSP streams through libVLC, with one MediaPlayer per stream URL, and lets bound clients
 * play, stop and shut down through an IVLCVideoPlayer binder. A single LibVLC instance is made in
 * onCreate and shared by every player. Players live in the medias map, and all access to it
 * synchronizes on the map itself. Play and stop do their work on a fresh thread, so a binder call
 * returns before the player is built or torn down. When clients unbind or the service is
 * destroyed, all players are released; killSelf also releases libVLC and ends the process.
 */
package shine.shineplayer.server;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import shine.shineplayer.log.GLog;

public class RTSPVideoService extends Service {
    /**
     * Every access locks on this map, since binder threads and worker threads both use it.
     */
    private HashMap<String, MediaPlayer> medias = new HashMap<>();
    private LibVLC libVLC;

    public RTSPVideoService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RTSPVSBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (libVLC == null) {
            libVLC = new LibVLC(this);
        }
        GLog.info("libVLC:" + (libVLC == null));
        GLog.info("libVLC:" + libVLC.version());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        GLog.info("onDestroy.");
        releaseAll();
        // Released only after releaseAll, so no player outlives the LibVLC it was built from.
        libVLC.release();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        GLog.info("onUnbind.");
        // Android calls onUnbind once all clients have unbound, so every stream stops then even if
        // the service stays alive.
        releaseAll();
        return super.onUnbind(intent);
    }

    public void playRTSP(String rtsp) {
        Flowable.just(rtsp)
                .observeOn(Schedulers.newThread())
                .subscribe(rtspUrl -> {
                    Media media = new Media(libVLC, Uri.parse(rtspUrl));
                    MediaPlayer mediaPlayer = new MediaPlayer(media);
                    media.release();
                    mediaPlayer.play();
                    mediaPlayer.setEventListener(event -> {
                        if (event.type == MediaPlayer.Event.EncounteredError) {
                            GLog.info("onEvent: EncounteredError :" + rtspUrl);
                        }
                    });
                    // Playing the same URL again replaces the old player, which is then stopped
                    // and freed outside the lock.
                    MediaPlayer previous;
                    synchronized (medias) {
                        previous = medias.put(rtspUrl, mediaPlayer);
                    }
                    stopAndRelease(previous);
                });
    }

    public void stopRTSP(String rtsp) {
        Flowable.just(rtsp)
                .filter(rtspUrl -> {
                    synchronized (medias) {
                        return medias.get(rtspUrl) != null;
                    }
                })
                .observeOn(Schedulers.newThread())
                .subscribe(rtspUrl -> {
                    MediaPlayer mediaPlayer;
                    synchronized (medias) {
                        mediaPlayer = medias.remove(rtspUrl);
                    }
                    stopAndRelease(mediaPlayer);
                });
    }

    private void releaseAll() {
        synchronized (medias) {
            // The subscribe runs synchronously, so clear only happens after each player is
            // released.
            Flowable.fromIterable(medias.entrySet())
                    .subscribe(entry -> entry.getValue().release());
            medias.clear();
        }
    }

    /** Stops and frees a player taken out of medias; null is nothing to do. */
    private static void stopAndRelease(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.setMedia(null);
            mediaPlayer.release();
        }
    }

    public void killSelf() {
        // Players and libVLC are freed here directly and System.exit ends the process, so
        // onDestroy may never run.
        stopSelf();
        synchronized (medias) {
            for (String key : medias.keySet()) {
                medias.get(key).setMedia(null);
                medias.get(key).release();
            }
            medias.clear();
        }
        libVLC.release();
        System.exit(0);
    }

    public class RTSPVSBinder extends IVLCVideoPlayer.Stub {
        @Override
        public void playRTSP(String rtsp) throws RemoteException {
            RTSPVideoService.this.playRTSP(rtsp);
        }

        @Override
        public void stopRTSP(String rtsp) throws RemoteException {
            RTSPVideoService.this.stopRTSP(rtsp);
        }

        @Override
        public void killSelf() throws RemoteException {
            GLog.info("killSelf....");
            RTSPVideoService.this.killSelf();
        }
    }
}
