/*
 * Stand-in for VLC's Android library (org.videolan.libvlc): a media is only the address it was
 * given; nothing is opened or decoded.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() { return uri; }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    public void addOption(String option) {}

    public void release() {}
}
