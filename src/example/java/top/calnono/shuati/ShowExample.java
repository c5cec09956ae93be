package top.calnono.shuati;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The start: does what the JS page does, under Robolectric. It shows the player with the clips and
 * durations given as -Dclips (space separated) and -Ddurations (comma separated), prints every event
 * as "type value mediaId", and plays as the renderer would: once a media has started, an HLS
 * playlist and its segments are read from the player's address, then the media's time is set to
 * its end and EndReached is raised. It stops at ENDED, WAITING or ERROR, then hides the player.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowExample {
    private volatile String last = "";

    @Test public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String clips = System.getProperty("clips", "").trim().replaceAll("\\s+", "\n");
        VlcPlayerHost.showBound(activity, clips, null, 0, 0, 0, 640, 360, System.getProperty("durations", ""),
                "", "example", false, (type, value, mediaId) -> {
                    last = type;
                    System.out.println(type + " " + value + " " + mediaId);
                });
        Media handled = null;
        long end = System.currentTimeMillis() + 120_000L;
        while (!last.matches("ENDED|WAITING|ERROR") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Object host = ReflectionHelpers.getStaticField(VlcPlayerHost.class, "instance");
            MediaPlayer player = host == null ? null : ReflectionHelpers.getField(host, "player");
            if (player == null || player.getMedia() == handled || !player.isPlaying()
                    || (long) ReflectionHelpers.getField(host, "seekTargetMs") >= 0) continue;
            handled = player.getMedia();
            long length = render(handled.getUri());
            player.setLength(length);
            player.setTime(length);
            // One tick lets the host see the time before the end arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            player.raise(MediaPlayer.Event.EndReached);
        }
        VlcPlayerHost.hide();
    }

    /** Reads what the renderer would and returns the media's length in milliseconds. */
    private static long render(Uri uri) throws Exception {
        if (!"http".equals(uri.getScheme())) return probe(uri.getPath());
        String playlist = new String(fetch(uri.toString(), "playlist"), "UTF-8");
        long length = 0L;
        for (String line : playlist.split("\n")) {
            if (line.startsWith("#EXTINF:")) length += Math.round(1000 * Double.parseDouble(line.substring(8).split(",")[0]));
            else if (!line.isEmpty() && !line.startsWith("#")) fetch(new URL(new URL(uri.toString()), line).toString(), line);
        }
        return length;
    }

    private static byte[] fetch(String url, String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status = connection.getResponseCode();
        byte[] body;
        try (InputStream in = status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        System.out.println("renderer " + name + " status=" + status + " bytes=" + body.length);
        return body;
    }

    /** A file's duration as Debian's ffprobe reads it. */
    private static long probe(String path) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", path).start();
        String out = new String(ffprobe.getInputStream().readAllBytes(), "US-ASCII").trim();
        return ffprobe.waitFor() == 0 ? Math.round(1000 * Double.parseDouble(out)) : 0L;
    }
}
