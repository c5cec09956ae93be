/*
 * Stand-in for Android's MediaExtractor under Robolectric, whose own shadow reads no real files.
 * Registered for every test in robolectric.properties; the container work is done by FFmpeg's
 * libavformat through the native library shuati_media. Only what HqHeadMerger calls is here.
 * Changing the selected tracks starts reading again from the first sample.
 */
package stubs.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Android's MediaExtractor calls are answered from a native demuxer handle, and selecting or
 * unselecting a track reopens that handle with the new bitmask of track indexes.
 */
@Implements(MediaExtractor.class)
public class ShadowMediaExtractor {
    static { System.loadLibrary("shuati_media"); }

    /** Android's names for the codecs that FFmpeg names otherwise; others are "type/x-name". */
    static final String[][] MIMES = {{"video/avc", "h264"}, {"video/hevc", "hevc"}, {"audio/mp4a-latm", "aac"}};

    private String path;
    private long handle;
    private long selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        this.path = path;
        reopen();
    }

    private void reopen() throws IOException {
        close(handle);
        handle = 0;
        handle = open(path);
        if (selected != 0) next(handle, selected);
    }

    @Implementation
    protected int getTrackCount() { return tracks(handle); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // The format gets only the MIME type, the size or the sample rate and channel count, the
        // duration, and the container's whole codec data as one csd-0 buffer, whereas Android
        // splits H.264 codec data into csd-0 and csd-1.
        String[] info = info(handle, index).split(",");
        MediaFormat format = new MediaFormat();
        String mime = info[0] + "/x-" + info[1];
        for (String[] known : MIMES) if (known[1].equals(info[1])) mime = known[0];
        format.setString(MediaFormat.KEY_MIME, mime);
        if ("video".equals(info[0])) {
            format.setInteger(MediaFormat.KEY_WIDTH, Integer.parseInt(info[2]));
            format.setInteger(MediaFormat.KEY_HEIGHT, Integer.parseInt(info[3]));
        } else if ("audio".equals(info[0])) {
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, Integer.parseInt(info[4]));
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, Integer.parseInt(info[5]));
        }
        format.setLong(MediaFormat.KEY_DURATION, Long.parseLong(info[6]));
        byte[] config = extradata(handle, index);
        if (config != null) format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        return format;
    }

    @Implementation
    protected void selectTrack(int index) { select(selected | 1L << index); }

    @Implementation
    protected void unselectTrack(int index) { select(selected & ~(1L << index)); }

    private void select(long tracks) {
        selected = tracks;
        try { reopen(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Implementation
    protected int getSampleTrackIndex() { return track(handle); }

    @Implementation
    protected long getSampleTime() { return time(handle); }

    /**
     * Only the sync flag is reported, while Android can also return the encrypted and
     * partial-frame flags.
     */
    @Implementation
    protected int getSampleFlags() { return key(handle) ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }

    /** As Android does, the buffer's position and limit frame the sample afterwards. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        byte[] sample = data(handle);
        if (sample == null) return -1;
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length);
        buffer.position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() { return next(handle, selected); }

    @Implementation
    protected void release() {
        close(handle);
        handle = 0;
    }

    private static native long open(String path) throws IOException;
    private static native int tracks(long handle);
    private static native String info(long handle, int index);
    private static native byte[] extradata(long handle, int index);
    private static native boolean next(long handle, long mask);
    private static native int track(long handle);
    private static native long time(long handle);
    private static native boolean key(long handle);
    private static native byte[] data(long handle);
    private static native void close(long handle);
}
