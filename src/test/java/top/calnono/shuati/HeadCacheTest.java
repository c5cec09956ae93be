/*
 * Checks the head mode, in which the host downloads the leading clips of a complete list and
 * merges them into one cached MP4. It plays that file, then moves on to the HLS tail, and on a
 * later show finds the merged file again by KEY. showHead always passes KEY and 4 to
 * showHeadConfigured. clips serves generated files and joins their addresses. The tests follow the
 * HEAD_PROGRESS and PLAY extras, cachedHeadKeys, clearHeadCache, the error reasons and a retry
 * after 503.
 */
package top.calnono.shuati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** The HQ head merged into one cached MP4, its keys, and clearing the cache. */
public class HeadCacheTest extends PlayerTestBase {
    /**
     * A 64-digit hex key; cachedHeadKeys is expected to return it as the single cached entry.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    void showHead(String urls, String durations, boolean complete) {
        VlcPlayerHost.showHeadConfigured(activity, urls, null, 0, 0, 0, 320, 180, durations, "", "m1",
                false, listener, KEY, complete, 4);
    }

    String clips(int count) throws Exception {
        StringBuilder urls = new StringBuilder();
        // Every address, the last included, is followed by a newline, and each clip gets its own
        // path and file.
        for (int i = 0; i < count; i++) urls.append(serve("/" + i + ".mp4", clip("c" + i, false))).append('\n');
        return urls.toString();
    }

    @Test public void headIsMergedPlayedThenHitFromCache() throws Exception {
        String urls = clips(3);
        showHead(urls, "2000,2000,2000", true);
        untilEvent("PLAY");
        // Nothing is cached on the first show, so PLAY reports headCache=built.
        assertEquals("headCache=built", extra("PLAY"));
        assertTrue(events.stream().anyMatch(e -> e[0].equals("HEAD_PROGRESS") && e[1].contains("stage=下载")));
        assertTrue(extra("HEAD_PROGRESS").endsWith("stage=合并"));
        File head = new File(player().getMedia().getUri().getPath());
        // Three 2 s clips give a head of 4 s within 0.2 s, so two clips are merged, and both
        // streams (video and audio) are kept.
        assertEquals(4.0, probe(head, "-show_entries", "format=duration"), 0.2);
        assertEquals(2.0, probe(head, "-show_entries", "format=nb_streams"), 0);
        assertEquals("[\"" + KEY + "\"]", VlcPlayerHost.cachedHeadKeys(activity));

        finish();
        // When the head ends, the HLS index plays next and PLAY reports headCache=tail.
        untilPlaying("/index.m3u8");
        assertEquals("headCache=tail", extra("PLAY"));

        // Clearing events makes extra and untilEvent see only the second show.
        events.clear();
        showHead(urls, "2000,2000,2000", true);
        untilEvent("PLAY");
        assertEquals("headCache=hit", extra("PLAY"));
        // On a hit, progress still comes, with both head clips counted done at once.
        assertEquals("done=2;total=2;stage=缓存命中", extra("HEAD_PROGRESS"));

        // Adding one byte to the cached file drops its key from cachedHeadKeys, so a changed file
        // no longer counts as cached.
        try (FileOutputStream out = new FileOutputStream(head, true)) { out.write(0); }
        assertEquals("[]", VlcPlayerHost.cachedHeadKeys(activity));
    }

    @Test public void clearHeadCacheHidesAndEmptiesTheCache() throws Exception {
        showHead(clips(2), "2000,2000", true);
        untilEvent("PLAY");
        File root = new File(activity.getCacheDir(), "shuati-hq-head");
        VlcPlayerHost.clearHeadCache(activity);
        // Removal is awaited on the looper; clearing also hides the player, so no instance
        // remains.
        until("cache cleared", () -> !root.exists());
        assertNull(host());
        assertEquals("[]", VlcPlayerHost.cachedHeadKeys(activity));
    }

    @Test public void headErrors() throws Exception {
        String urls = clips(2);
        // A second duration of 60001 ms is refused with invalid_head_duration before any PLAY.
        showHead(urls, "2000,60001", true);
        untilEvent("ERROR");
        assertEquals("reason=invalid_head_duration", extra("ERROR"));

        // A single clip with the list marked incomplete cannot give a head; counting ERROR events
        // tells this error apart from the first.
        showHead(urls.split("\n")[0], "2000", false);
        until("head_not_ready", () -> count("ERROR") == 2);
        assertEquals("reason=head_not_ready", extra("ERROR"));

        String videoOnly = serve("/v.mp4", clip("video-only", true));
        // The clip with audio followed by the video-only one changes the track count between
        // segments, which the merge rejects with an IOException.
        showHead(urls.split("\n")[0] + "\n" + videoOnly, "2000,2000", true);
        until("head_prepare_failed", () -> count("ERROR") == 3);
        assertEquals("reason=head_prepare_failed;error=IOException;detail=分片轨道数量变化", extra("ERROR"));
    }

    @Test public void busyClipIsRetriedAfterRetryAfter() throws Exception {
        byte[] body = Files.readAllBytes(clip("c1", false).toPath());
        AtomicInteger requests = new AtomicInteger();
        String busy = serve("/busy.mp4", exchange -> {
            // The first request gets 503 with Retry-After of 1 s and the second gets the clip, so
            // exactly two requests show one retry that still builds the head.
            if (requests.incrementAndGet() > 1) { send(exchange, 200, body); return; }
            exchange.getResponseHeaders().add("Retry-After", "1");
            send(exchange, 503, new byte[0]);
        });
        showHead(serve("/0.mp4", clip("c0", false)) + "\n" + busy, "2000,2000", true);
        untilEvent("PLAY");
        assertEquals("headCache=built", extra("PLAY"));
        assertEquals(2, requests.get());
    }
}
