// Stand-in for the VLC library (org.videolan.libvlc): the event-based MediaPlayer, handing on to android.media.MediaPlayer.
package org.videolan.libvlc;

/**
 * Plays a Media with android.media.MediaPlayer; a playing error is reported to the event
 * listener as Event.EncounteredError.
 */
public class MediaPlayer {

    public static class Event {
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private Media media;
    private android.media.MediaPlayer player;
    private EventListener listener;

    public MediaPlayer(Media media) {
        this.media = media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        stop();
        if (media == null) {
            return;
        }
        player = new android.media.MediaPlayer();
        player.setOnPreparedListener(mp -> mp.start());
        player.setOnErrorListener((mp, what, extra) -> {
            error();
            return true;
        });
        try {
            player.setDataSource(media.libVLC.context, media.uri);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            error();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void release() {
        stop();
    }

    /**
     * Only EncounteredError is ever sent in this stub, unlike libVLC, whose player also reports
     * events such as Playing, Stopped and EndReached to its listener.
     */
    private void error() {
        if (listener != null) {
            listener.onEvent(new Event(Event.EncounteredError));
        }
    }
}
