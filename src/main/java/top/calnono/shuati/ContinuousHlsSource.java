/*
 * Serves a clip sequence to a player as an HTTP Live Streaming (HLS) stream over loopback HTTP.
 * Each clip is turned into MPEG-TS by the native muxer at its running time offset, so playback
 * timestamps continue from one clip to the next. The listener thread accepts connections and hands
 * each one to a worker pool. serve checks the path for the random token, then returns either the
 * playlist or a clip prepared under muxLock. close raises a flag that makes every later check
 * fail.
 */
package top.calnono.shuati;

import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 在 127.0.0.1 上提供 HLS 播放列表，并把各分片按连续的时间偏移转封装为 TS 后供出 */
final class ContinuousHlsSource implements Closeable {
    /**
     * get receives an absolute deadline on the SystemClock.elapsedRealtime clock. A returned name
     * ending in .ts is served unchanged; any other file is remuxed, and publish gets the source
     * and the temporary output and returns the file to serve. When active returns false, every
     * check() throws.
     */
    interface Store {
        File get(int clip, long deadline) throws IOException;
        boolean active();
        File publish(int clip, File cache, File part) throws IOException;
    }
    /**
     * Used both as the secret first path segment of every URL and as the key handed to the native
     * muxer, released on close.
     */
    private final String token = UUID.randomUUID().toString();
    /**
     * times holds each clip's duration in ms; offsets[i] is the sum of all earlier durations, e.g.
     * times {4000, 6000, 5000} gives offsets {0, 4000, 10000}.
     */
    private final long[] times, offsets;
    private final int origin;
    private final ServerSocket server;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * With a bounded queue of 8, threads beyond the 2 core ones start only when the queue is full;
     * past 4 threads AbortPolicy throws and the listener closes the connection.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 4, 15, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8), r -> new Thread(r, "st-local-hls"), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Serializes prepare, so at most one store wait or remux runs at a time and concurrent
     * requests queue behind it.
     */
    private final Object muxLock = new Object();
    private final Store store;
    private volatile boolean closed;

    ContinuousHlsSource(long[] times, int origin, Store store) throws IOException {
        this.times = times.clone();
        offsets = new long[times.length];
        this.origin = origin;
        this.store = store;
        if (origin < 0 || origin >= times.length) throw new IOException("连续源起点异常");
        for (int i = 0; i < times.length; i++) {
            // Each duration must be 1 to 60000 ms, which also caps the playlist target duration at
            // 60 s.
            if (times[i] <= 0 || times[i] > 60_000) throw new IOException("连续源分片时长异常");
            if (i > 0) offsets[i] = offsets[i - 1] + times[i - 1];
        }
        server = new ServerSocket();
        // Port 0 lets the system pick a free port, which url() reads back; the backlog is 8.
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8);
        Thread listener = new Thread(() -> {
            // close() closes the server socket, so accept throws and the loop ends without logging
            // because closed is already set.
            while (!closed) {
                try {
                    Socket peer = server.accept();
                    // A client that sends nothing for 30 s makes its worker's read throw instead
                    // of holding the thread.
                    peer.setSoTimeout(30_000);
                    // At most 8 live connections; extra ones are dropped with no response.
                    if (sockets.size() >= 8) { peer.close(); continue; }
                    sockets.add(peer);
                    try {
                        workers.execute(() -> serve(peer));
                    } catch (RejectedExecutionException full) {
                        // Removed again so the rejected socket no longer counts toward the
                        // 8-connection cap.
                        sockets.remove(peer);
                        peer.close();
                    }
                } catch (IOException e) {
                    if (!closed) Log.w("ST_PLAYER", "[WARN] 连续源监听失败");
                }
            }
        }, "st-hls-listen");
        // Daemon, so the listener alone does not keep the process alive.
        listener.setDaemon(true);
        listener.start();
    }

    String url() { return "http://127.0.0.1:" + server.getLocalPort() + "/" + token + "/index.m3u8"; }
    /**
     * Returns a playable TS file for clip, waiting up to 25 s for the store. It checks again after
     * each slow step so a stop during the wait or the remux aborts with IOException. The .ts.part
     * output is deleted once publish has returned or the remux failed.
     */
    File prepare(int clip) throws IOException {
        synchronized (muxLock) {
            check();
            File src = store.get(clip, SystemClock.elapsedRealtime() + 25_000);
            check();
            if (src.getName().endsWith(".ts")) return src;
            File out = new File(src.getPath() + ".ts.part");
            long started = SystemClock.elapsedRealtime();
            try {
                // Start and duration are passed in ms, so the clip's timestamps begin where the
                // previous clip ended.
                ContinuousTsMuxer.remux(token, src.getAbsolutePath(), offsets[clip], times[clip], out.getAbsolutePath());
                check();
                File published = store.publish(clip, src, out);
                Log.i("ST_PLAYER", "[INFO] 安卓连续源分片就绪 clip=" + clip + ";elapsedMs=" +
                        (SystemClock.elapsedRealtime() - started));
                return published;
            } finally { out.delete(); if (closed) ContinuousTsMuxer.release(token); }
        }
    }
    private void check() throws IOException { if (closed || !store.active()) throw new IOException("连续源已停止"); }

    /**
     * Target duration is the longest clip rounded up to whole seconds, at least 1, e.g. times
     * {4000, 6500} gives 7. The media sequence starts at origin so entry i is fetched as the
     * relative URI i.ts under the token path.
     */
    private byte[] manifest() {
        long target = 1;
        for (long ms : times) target = Math.max(target, (ms + 999) / 1000);
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                .append("#EXT-X-TARGETDURATION:").append(target).append("\n#EXT-X-MEDIA-SEQUENCE:").append(origin).append('\n');
        for (int i = origin; i < times.length; i++) {
            // Locale.ROOT keeps the decimal separator a dot, e.g. 6500 ms becomes 6.500000.
            m.append("#EXTINF:").append(String.format(Locale.ROOT, "%.6f", times[i] / 1000.0)).append(",\n")
                    .append(i).append(".ts\n");
        }
        return m.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    private void serve(Socket peer) {
        boolean answered = false;
        try {
            InputStream in = peer.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0, n = 0;
            // 逐字节读取请求头，直到遇到空行（\r\n\r\n）
            while (n++ <= 8192) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
                // The int keeps only the last four bytes read, so it equals 0x0d0a0d0a exactly
                // when those bytes are CR LF CR LF.
                state = state << 8 | b;
                if (state == 0x0d0a0d0a) break;
            }
            // Throwing here leads to the 503 reply below; end of stream earlier returns without
            // any reply.
            if (n > 8192) throw new IOException("本地请求头过长");
            check();
            String request = new String(head.toByteArray(), StandardCharsets.US_ASCII);
            // The request line must split into exactly method, path and version.
            String[] parts = request.split("\r\n", 2)[0].split(" ");
            String base = "/" + token + "/";
            if (parts.length != 3 || (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) || !parts[1].startsWith(base)) {
                throw new IOException("本地请求路径无效");
            }
            String name = parts[1].substring(base.length());
            byte[] body;
            String type;
            if ("index.m3u8".equals(name)) { body = manifest(); type = "application/vnd.apple.mpegurl"; }
            else if (name.matches("[0-9]+\\.ts")) {
                int clip = Integer.parseInt(name.substring(0, name.length() - 3));
                // Only clips listed in the playlist, from origin to the last one.
                if (clip < origin || clip >= times.length) throw new IOException("本地分片越界");
                File f = prepare(clip); check();
                long size = f.length();
                // The 64 MiB cap also keeps the size within int for the array below.
                if (size <= 0 || size > 64L * 1024 * 1024) throw new IOException("本地分片大小异常");
                body = new byte[(int) size];
                try (DataInputStream stream = new DataInputStream(new FileInputStream(f))) { stream.readFully(body); }
                type = "video/mp2t";
            } else throw new IOException("本地分片路径无效");
            check();
            int start = 0, end = body.length - 1;
            String statusText = "200 OK", content = "";
            // Only the first range is honoured. With a 1000-byte body, bytes=-200 gives 800..999,
            // bytes=100- gives 100..999, and bytes=100-5000 is clamped to 100..999. A start past
            // the end leads to a 503 reply.
            Matcher range = Pattern.compile("\r\nRange:\\s*bytes=([0-9]*)-([0-9]*)", Pattern.CASE_INSENSITIVE).matcher(request);
            if (range.find()) {
                if (range.group(1).isEmpty()) start = Math.max(0, body.length - Integer.parseInt(range.group(2)));
                else {
                    start = Integer.parseInt(range.group(1));
                    if (!range.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(range.group(2)));
                }
                if (start > end || start >= body.length) throw new IOException("本地范围请求越界");
                statusText = "206 Partial Content";
                content = "Content-Range: bytes " + start + "-" + end + "/" + body.length + "\r\n";
            }
            OutputStream out = peer.getOutputStream();
            // Set before writing, so a failure once headers may be out neither logs nor appends a
            // 503 reply.
            answered = true;
            int length = end - start + 1;
            out.write(("HTTP/1.1 " + statusText + "\r\n" +
                    "Content-Type: " + type + "\r\nContent-Length: " + length + "\r\n" +
                    "Accept-Ranges: bytes\r\nCache-Control: no-store\r\nConnection: close\r\n" + content + "\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            // HEAD gets the same headers and Content-Length but no body.
            if (!"HEAD".equals(parts[0])) out.write(body, start, length);
            out.flush();
        } catch (Exception e) {
            if (closed || answered) return;
            Log.w("ST_PLAYER", "[WARN] 安卓连续源供片失败 type=" + e.getClass().getSimpleName() +
                    ";message=" + e.getMessage());
            try { peer.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); } catch (IOException ignored) {}
        } finally {
            // Frees this connection's slot in the 8-connection cap, whether or not the reply
            // succeeded.
            sockets.remove(peer);
            try { peer.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The flag comes first so the listener and workers stop logging. Closing the server unblocks
     * accept, closing peers interrupts blocked socket I/O, and shutdownNow drops queued tasks.
     */
    @Override public void close() {
        closed = true; ContinuousTsMuxer.release(token);
        try { server.close(); } catch (IOException ignored) {}
        for (Socket peer : sockets) try { peer.close(); } catch (IOException ignored) {}
        sockets.clear(); workers.shutdownNow();
    }
}
