/*
 * Stand-in for Android's MediaMuxer under Robolectric, whose own shadow writes raw bytes, not MP4.
 * Registered for every test in robolectric.properties; FFmpeg's libavformat writes the MP4
 * through the native library shuati_media. Only what HqHeadMerger calls is here.
 */
package stubs.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaMuxer.class)
public class ShadowMediaMuxer {
    static { System.loadLibrary("shuati_media"); }

    private long handle;
    /** Samples come in decode order with presentation times only, so they are held until stop(). */
    private final List<Sample> samples = new ArrayList<>();

    private record Sample(int track, byte[] data, long ptsUs, boolean key) {}

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (format != MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) {
            throw new IllegalArgumentException("only MPEG-4 is written here");
        }
        handle = create(path);
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        String codec = mime.substring(mime.indexOf("/x-") + 3);
        for (String[] known : ShadowMediaExtractor.MIMES) if (known[0].equals(mime)) codec = known[1];
        boolean video = mime.startsWith("video/");
        ByteBuffer config = format.getByteBuffer("csd-0");
        byte[] extradata = null;
        if (config != null) {
            extradata = new byte[config.remaining()];
            config.duplicate().get(extradata);
        }
        return addStream(handle, codec,
                video ? format.getInteger(MediaFormat.KEY_WIDTH) : 0,
                video ? format.getInteger(MediaFormat.KEY_HEIGHT) : 0,
                video ? 0 : format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                video ? 0 : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT), extradata);
    }

    @Implementation
    protected void start() { start(handle); }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] sample = new byte[info.size];
        ByteBuffer view = buffer.duplicate();
        view.position(info.offset);
        view.get(sample);
        samples.add(new Sample(track, sample, info.presentationTimeUs,
                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0));
    }

    /**
     * A track's decode times are its presentation times in order, moved back by the most that a
     * sample is presented before its turn (B-frames), so that none is decoded after it is shown.
     */
    @Implementation
    protected void stop() {
        Map<Integer, List<Long>> times = new HashMap<>();
        for (Sample s : samples) times.computeIfAbsent(s.track, t -> new ArrayList<>()).add(s.ptsUs);
        Map<Integer, Deque<Long>> decode = new HashMap<>();
        times.forEach((track, pts) -> {
            List<Long> sorted = new ArrayList<>(pts);
            Collections.sort(sorted);
            long most = 0;
            for (int k = 0; k < pts.size(); k++) most = Math.max(most, sorted.get(k) - pts.get(k));
            Deque<Long> dts = new ArrayDeque<>();
            for (long t : sorted) dts.add(t - most);
            decode.put(track, dts);
        });
        for (Sample s : samples) write(handle, s.track, s.data, s.ptsUs, decode.get(s.track).poll(), s.key);
        samples.clear();
        stop(handle);
    }

    @Implementation
    protected void release() {
        free(handle);
        handle = 0;
    }

    private static native long create(String path) throws IOException;
    private static native int addStream(long handle, String codec, int width, int height, int rate,
                                        int channels, byte[] extradata);
    private static native void start(long handle);
    private static native void write(long handle, int track, byte[] data, long ptsUs, long dtsUs,
                                     boolean key);
    private static native void stop(long handle);
    private static native void free(long handle);
}
