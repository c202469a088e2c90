// Stand-in for the VLC library (org.videolan.libvlc): LibVLC, the instance media are made from.
package org.videolan.libvlc;

import android.content.Context;

/**
 * The player library instance. Here it only keeps the Context the players open their media with;
 * the playing itself is handed on to android.media.MediaPlayer.
 */
public class LibVLC {

    public final Context context;

    public LibVLC(Context context) {
        this.context = context;
    }

    public String version() {
        return "android.media.MediaPlayer stand-in";
    }

    public void release() {
    }
}
