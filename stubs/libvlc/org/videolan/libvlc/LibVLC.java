/*
 * Stand-in for VLC's Android library (org.videolan.libvlc), which is native Android code that
 * cannot load on the JVM. It renders and decodes nothing; it only holds what VlcPlayerHost calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

/** Stand-in for the libVLC instance; the options go to no engine. */
public class LibVLC {
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
