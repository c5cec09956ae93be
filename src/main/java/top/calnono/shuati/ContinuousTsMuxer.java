/*
 * Static bindings to the native shuati_stream library, loaded on first use; remux and release both
 * take a per-source token.
 */
package top.calnono.shuati;

import java.io.IOException;

final class ContinuousTsMuxer {
    static { System.loadLibrary("shuati_stream"); }
    private ContinuousTsMuxer() {}
    static native void remux(String token, String input, long start, long duration, String output) throws IOException;
    static native void release(String token);
}
