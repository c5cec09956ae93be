/*
 * Checks playback of a clip list served from the local HTTP server as separate files. A fetched
 * clip is copied under the activity's cache directory and played from there. An incomplete list
 * moves from file to file and then reports WAITING. A clip answered with 404 ends in ERROR.
 */
package top.calnono.shuati;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/** Clips fetched into the player's cache and played one file at a time. */
public class ClipPlaybackTest extends PlayerTestBase {
    @Test public void oneClipPlaysFromCacheThenEnds() throws Exception {
        File clip = clip("a", false);
        AtomicReference<String> query = new AtomicReference<>();
        // The handler records the query string, so the test can check what the host adds to the
        // address when fetching.
        String url = serve("/a.mp4", exchange -> {
            query.set(exchange.getRequestURI().getQuery());
            send(exchange, 200, Files.readAllBytes(clip.toPath()));
        });
        show(url, "2000");
        untilEvent("PLAY");
        assertEquals("READY", events.get(0)[0]);
        assertEquals("m1", events.get(0)[2]);
        assertEquals("warm=1", query.get());
        File played = new File(player().getMedia().getUri().getPath());
        assertTrue(played.getPath().startsWith(activity.getCacheDir().getPath()));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(played.toPath()));
        finish();
        untilEvent("ENDED");
    }

    @Test public void incompleteListPlaysClipsInTurnThenWaits() throws Exception {
        String urls = serve("/a.mp4", clip("a", false)) + "\n" + serve("/b.mp4", clip("b", false));
        VlcPlayerHost.showHeadBound(activity, urls, null, 0, 0, 0, 320, 180, "2000,2000", "", "m1",
                false, listener, null, false);
        untilEvent("PLAY");
        // The false argument marks the list incomplete; the first cached file is named
        // segment-0.mp4.
        assertTrue(player().getMedia().getUri().getPath().endsWith("segment-0.mp4"));
        finish();
        untilPlaying("segment-1.mp4");
        finish();
        // With no clip left in an incomplete list, the host raises WAITING, not ENDED.
        untilEvent("WAITING");
        assertEquals(0, count("ENDED"));
    }

    @Test public void clipThatCannotBeFetchedFails() throws Exception {
        show(serve("/gone.mp4", exchange -> send(exchange, 404, new byte[0])), "2000");
        untilEvent("ERROR");
        // A 404 is not reported at once; the error comes as segment_prepare_timeout, and PLAY is
        // never raised.
        assertEquals("reason=segment_prepare_timeout", extra("ERROR"));
        assertEquals(0, count("PLAY"));
    }
}
