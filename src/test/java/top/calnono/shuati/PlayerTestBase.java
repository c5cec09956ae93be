package top.calnono.shuati;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs VlcPlayerHost in an Activity, serves clips over HTTP on 127.0.0.1 and records events. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    /**
     * Generated clips live under target/test-clips and are reused by later tests and runs while
     * the file exists.
     */
    static final File CLIPS = new File("target/test-clips");
    /**
     * A copy-on-write list lets the test iterate while events may be added from other threads.
     */
    final List<String[]> events = new CopyOnWriteArrayList<>();
    final PlayerEventListener listener = (type, value, mediaId) -> events.add(new String[] {type, value, mediaId});
    Activity activity;
    HttpServer server;

    interface Handler { void handle(HttpExchange exchange) throws IOException; }

    @Before public void startUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 lets the system choose a free port, which serve reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After public void tearDown() {
        // hide comes before the server stops, and 100 ms of looper time lets the host's posted
        // work run.
        VlcPlayerHost.hide();
        idle(100);
        server.stop(0);
    }

    /** A small MP4 made by Debian's ffmpeg: 2 s of 64x48 H.264 with B-frames at 10 fps, with audio unless videoOnly. */
    static File clip(String name, boolean videoOnly) throws Exception {
        File file = new File(CLIPS, name + ".mp4");
        // ffmpeg writes a .tmp.mp4 file that is renamed only after a zero exit, so a failed run
        // leaves nothing under the name that is reused.
        if (file.isFile()) return file;
        CLIPS.mkdirs();
        String audio = videoOnly ? "-an" : "-f lavfi -i sine=frequency=440:sample_rate=8000 -c:a aac";
        String command = "ffmpeg -v error -y -f lavfi -i testsrc=size=64x48:rate=10 " + audio
                + " -t 2 -c:v libx264 -pix_fmt yuv420p " + file.getPath() + ".tmp.mp4";
        // The command is split on single spaces, so no path or argument may contain a space.
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        // Output is drained before waitFor so a full pipe cannot stall ffmpeg; stderr is merged
        // into the same stream.
        process.getInputStream().readAllBytes();
        assertTrue("ffmpeg", process.waitFor() == 0);
        assertTrue(new File(file.getPath() + ".tmp.mp4").renameTo(file));
        return file;
    }

    /** The first value Debian's ffprobe prints for entries (such as format=duration) of the file. */
    static double probe(File file, String... entries) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffprobe", "-v", "error"));
        command.addAll(List.of(entries));
        command.addAll(List.of("-of", "csv=p=0", file.getPath()));
        Process process = new ProcessBuilder(command).start();
        String out = new String(process.getInputStream().readAllBytes(), "US-ASCII").trim();
        process.waitFor();
        // Only the text before the first comma or newline is parsed; empty output makes
        // parseDouble throw NumberFormatException.
        return Double.parseDouble(out.split("[,\n]")[0]);
    }

    /** Serves the file at path and returns its address. */
    String serve(String path, File file) {
        return serve(path, exchange -> send(exchange, 200, Files.readAllBytes(file.toPath())));
    }

    String serve(String path, Handler handler) {
        server.createContext(path, exchange -> {
            // The exchange is closed even when the handler throws.
            try { handler.handle(exchange); } finally { exchange.close(); }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        // For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty body
        // must send -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** Runs the main looper in 50 ms steps of its clock until the condition holds. */
    static void until(String what, BooleanSupplier condition) {
        // The 20 s limit is wall-clock time, while each pass moves the looper clock 50 ms; the 5
        // ms sleep gives the event thread and server time to run.
        long end = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            idle(50);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void untilEvent(String type) { until(type, () -> count(type) > 0); }

    long count(String type) { return events.stream().filter(e -> e[0].equals(type)).count(); }

    /** The extra field of the last event of that type. */
    String extra(String type) throws Exception {
        for (int i = events.size() - 1; i >= 0; i--) {
            // The value is parsed as JSON and its extra field is returned; getString throws if
            // extra is missing.
            if (events.get(i)[0].equals(type)) return new org.json.JSONObject(events.get(i)[1]).getString("extra");
        }
        return null;
    }

    static VlcPlayerHost host() { return ReflectionHelpers.getStaticField(VlcPlayerHost.class, "instance"); }

    static MediaPlayer player() { return ReflectionHelpers.getField(host(), "player"); }

    /** Waits until the player has confirmed playing a media whose address ends with suffix. */
    static void untilPlaying(String suffix) {
        // seekTargetMs must be below zero too, so a media still held by a pending seek does not
        // count.
        until("playing " + suffix, () -> host() != null && player().getMedia() != null
                && player().getMedia().getUri().toString().endsWith(suffix) && player().isPlaying()
                && (long) ReflectionHelpers.getField(host(), "seekTargetMs") < 0);
    }

    /** Acts as the renderer at the end of the media: its time reaches the end, then EndReached. */
    static void finish() {
        MediaPlayer player = player();
        // Max keeps a time already set past the length; a new media has length 0, so its time is
        // left as is. Setting the time before EndReached lets the host see the end first.
        player.setTime(Math.max(player.getTime(), player.getLength()));
        player.raise(MediaPlayer.Event.EndReached);
    }

    void show(String urls, String durations) {
        // Media id m1 at 320x180 with no watermark and the secure flag off.
        VlcPlayerHost.showBound(activity, urls, null, 0, 0, 0, 320, 180, durations, "", "m1", false, listener);
    }
}
