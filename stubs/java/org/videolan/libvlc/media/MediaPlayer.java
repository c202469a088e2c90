// Stand-in for the VLC library (org.videolan.libvlc.media): the android-style MediaPlayer, handing on to android.media.MediaPlayer.
package org.videolan.libvlc.media;

import android.media.TimedText;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import org.videolan.libvlc.Media;

/**
 * A player with the calls and listeners of android.media.MediaPlayer, opened on a Media. Every
 * call goes to a platform player, whose callbacks come back with this player as argument.
 */
public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, TimedText text);
    }

    /** The video output: the view the picture goes to. */
    public class VLCVout {
        private SurfaceView view;

        public void setVideoView(SurfaceView view) {
            this.view = view;
        }

        /** The platform player scales the picture to the surface itself. */
        public void setWindowSize(int width, int height) {
        }

        public void attachViews() {
            if (view != null) {
                player.setDisplay(view.getHolder());
            }
        }
    }

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Media media;
    private final VLCVout vout = new VLCVout();

    /** Opens the media's address; an address that cannot be opened gives IllegalArgumentException. */
    public MediaPlayer(Media media) {
        this.media = media;
        try {
            player.setDataSource(media.libVLC.context, media.uri);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Media getMedia() {
        return media;
    }

    public VLCVout getVLCVout() {
        return vout;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        player.setOnPreparedListener(l == null ? null : mp -> l.onPrepared(this));
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        player.setOnCompletionListener(l == null ? null : mp -> l.onCompletion(this));
    }

    public void setOnErrorListener(OnErrorListener l) {
        player.setOnErrorListener(l == null ? null : (mp, what, extra) -> l.onError(this, what, extra));
    }

    public void setOnInfoListener(OnInfoListener l) {
        player.setOnInfoListener(l == null ? null : (mp, what, extra) -> l.onInfo(this, what, extra));
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        player.setOnBufferingUpdateListener(l == null ? null : (mp, percent) -> l.onBufferingUpdate(this, percent));
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        player.setOnVideoSizeChangedListener(l == null ? null : (mp, w, h) -> l.onVideoSizeChanged(this, w, h));
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        player.setOnSeekCompleteListener(l == null ? null : mp -> l.onSeekComplete(this));
    }

    public void setOnTimedTextListener(OnTimedTextListener l) {
        player.setOnTimedTextListener(l == null ? null : (mp, text) -> l.onTimedText(this, text));
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    /** Like the library's stop, this may be called in any state. */
    public void stop() {
        try {
            player.stop();
        } catch (IllegalStateException e) {
            player.reset();
        }
    }

    public void release() {
        player.release();
    }

    public void seekTo(int msec) {
        player.seekTo(msec);
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    public int getVideoHeight() {
        return player.getVideoHeight();
    }
}
