/*
 * Checks that a complete list plays as one HLS stream that the host serves on 127.0.0.1. Each clip
 * is remuxed to a TS segment numbered from 0. Segments answer byte ranges, and unknown ids or
 * segment numbers get 503. It also checks that ContinuousTsMuxer.remux throws an IOException with
 * a message for text input. get fetches with an optional Range header and asserts the status.
 * firstVideoTime hands the bytes to ffprobe through the base class's probe.
 */
package top.calnono.shuati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** A complete list is served as one HLS stream on 127.0.0.1, each clip remuxed to TS. */
public class ContinuousPlaybackTest extends PlayerTestBase {
    @Test public void completeListIsServedAsContinuousHls() throws Exception {
        show(serve("/a.mp4", clip("a", false)) + "\n" + serve("/b.mp4", clip("b", false)), "2000,2000");
        untilEvent("PLAY");
        String index = player().getMedia().getUri().toString();
        // The path holds a 36-character id of hex digits and hyphens, which later requests must
        // match.
        assertTrue(index, index.matches("http://127\\.0\\.0\\.1:\\d+/[-0-9a-f]{36}/index\\.m3u8"));
        String playlist = new String(get(index, null, 200), "US-ASCII");
        // Each 2000 ms duration becomes #EXTINF:2.000000 with a target duration of 2, and
        // EXT-X-ENDLIST marks the list as closed.
        assertTrue(playlist, playlist.contains("#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:2.000000,\n0.ts\n#EXTINF:2.000000,\n1.ts\n#EXT-X-ENDLIST"));
        String base = index.substring(0, index.lastIndexOf('/') + 1);
        // Clip n starts at n times 2 s plus the 0.2 s shift, so clip 0 should start near 0.2 s and
        // clip 1 near 2.2 s, within 0.05 s.
        for (int clip = 0; clip < 2; clip++) {
            byte[] ts = get(base + clip + ".ts", null, 200);
            // 0x47 is the MPEG-TS sync byte that opens each packet.
            assertEquals(0x47, ts[0]);
            // B-frames put the first decode time 0.2 s before 0, so libavformat's TS muxer moves the stream by that
            assertEquals(clip * 2.0 + 0.2, firstVideoTime(ts), 0.05);
        }
        byte[] whole = get(base + "1.ts", null, 200);
        // A Range of bytes=100-299 is inclusive, so the 206 body must equal copyOfRange(100, 300)
        // of the whole segment, whose end is exclusive.
        assertArrayEquals(Arrays.copyOfRange(whole, 100, 300), get(base + "1.ts", "bytes=100-299", 206));
        get(index.replaceFirst("/[-0-9a-f]{36}/", "/other/"), null, 503);
        get(base + "2.ts", null, 503);
    }

    @Test public void muxerRejectsInputThatIsNotMedia() throws Exception {
        File text = File.createTempFile("not-media", ".mp4");
        Files.write(text.toPath(), "plain text".getBytes("US-ASCII"));
        IOException error = assertThrows(IOException.class, () -> ContinuousTsMuxer.remux("t", text.getPath(),
                0, 2000, text.getPath() + ".ts"));
        // Only a non-empty message is required, not any particular wording.
        assertTrue(error.getMessage(), !error.getMessage().isEmpty());
        ContinuousTsMuxer.release("t");
    }

    static byte[] get(String url, String range, int status) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        // The URL is the assertion message, so a wrong status names the address that gave it.
        assertEquals(url, status, connection.getResponseCode());
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            // Error bodies come from the error stream, which can be null, so an empty array is
            // returned then.
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    /** The first video timestamp of a TS in seconds, as Debian's ffprobe reads it. */
    static double firstVideoTime(byte[] ts) throws Exception {
        File file = File.createTempFile("clip", ".ts");
        Files.write(file.toPath(), ts);
        // -read_intervals %+#1 reads just one packet from the start, so the first pts_time printed
        // is the segment's first video time.
        return probe(file, "-select_streams", "v:0", "-show_entries", "packet=pts_time", "-read_intervals", "%+#1");
    }
}
