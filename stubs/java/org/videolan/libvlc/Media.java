// Stand-in for the VLC library (org.videolan.libvlc): Media, the address a player opens.
package org.videolan.libvlc;

import android.net.Uri;

/**
 * A media address with the library it belongs to.
 */
public class Media {

    public final LibVLC libVLC;
    public final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    /** The platform player chooses its decoders itself. */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    /** A player keeps what it was given; nothing is held here. */
    public void release() {
    }
}
