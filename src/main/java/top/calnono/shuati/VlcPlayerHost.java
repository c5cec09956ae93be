/*
 * Plays a list of media clip URLs through libVLC as one timeline, inside an overlay view placed
 * over the Activity's content, and reports playback as JSON events to a listener. Static entry
 * points post to the main thread, replace the single current host, and send later commands to it
 * by matching the instance id. attach picks one of four paths: direct URI playback, a merged head
 * file, a continuous HLS source, or per-clip downloads into a private cache directory.
 * loadGeneration is bumped on every clip load, failure and detach, and background downloads,
 * player events and posted callbacks compare against it so that stale work is dropped.
 */
package top.calnono.shuati;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * libVLC 原生播放器宿主。
 * <p>维护视频渲染视图、控制条、时间轴，以及 JS/原生双向事件桥接。
 */
public final class VlcPlayerHost {
    /**
     * Player state and views are changed from runnables posted here, so most fields are only
     * touched on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread runs per-download deadline tasks that disconnect the active connection.
     * Being a daemon, it does not keep the process alive.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "vlc-deadline");
        t.setDaemon(true);
        return t;
    });

    /**
     * The only host that static commands reach. It is replaced by show and showConfigured and
     * cleared by hideNow, and it is read from the caller's thread in exitFullscreenIfNeeded and
     * isRecordingVisible.
     */
    private static VlcPlayerHost instance;

    private final Activity activity;
    /**
     * One worker with a queue of capacity one and DiscardOldestPolicy. While a task runs and
     * another waits, a new submission drops the waiting task, so at most one download task is ever
     * pending and the newest one wins.
     */
    private final ThreadPoolExecutor downloads = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(1),
            r -> new Thread(r, "vlc-cache"), new ThreadPoolExecutor.DiscardOldestPolicy());
    private final String watermark;
    private final File cacheDirectory;
    /**
     * Captured before this host adds FLAG_SECURE, so that detach and setSecure only clear the flag
     * when the window did not already have it.
     */
    private final boolean originalSecure;

    private LibVLC libVlc;
    private MediaPlayer player;
    private VLCVideoLayout videoLayout;
    private View overlay;
    /**
     * The embedded rectangle after clamping, kept so that leaving fullscreen can restore the
     * original placement.
     */
    private int embedX, embedY, embedW, embedH;
    /**
     * Set around the playClip call in playNext so that a re-entrant playNext during that call
     * returns at once.
     */
    private boolean advancing;
    /**
     * The user's play or pause intent. playUri and the Playing event handler pause the player when
     * this is false, even though libVLC auto-starts.
     */
    private boolean wantsPlayback = true;
    /**
     * Volatile because download, watchdog and libVLC callback threads read it to stop work after
     * detach.
     */
    private volatile boolean disposed;
    private int clipIndex;
    /**
     * The connection most recently opened by openFollow. Disconnecting it from another thread
     * aborts a blocking read on the download thread.
     */
    private volatile HttpURLConnection activePrefetch;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView statusText;
    private ProgressBar preparationProgress;
    private TextView watermarkView;
    private ImageButton playButton;
    private boolean seeking;
    private boolean playFailed;
    /**
     * -1 means no start or seek position is awaiting confirmation. While it is 0 or more, the
     * ticker keeps checking the position, and POSITION and HEARTBEAT events are held back.
     */
    private long seekTargetMs = -1L;
    private long seekDeadline;
    private long nextSeekAttempt;
    private int seekAttempts;
    private boolean seekRequired;
    /**
     * Milliseconds of counted playing time since the last HEARTBEAT event.
     */
    private long activeHeartbeatMs;
    private long lastTickAt;
    private long lastPositionAt;
    private long lastWatermarkAt;
    private String instanceId;
    private PlayerEventListener eventListener;
    private long pendingSeekFromMs;
    /**
     * The target of a large seek that is waiting for the listener's decision, or -1 when none is
     * pending. pendingSeekFromMs holds the position at the time of the request.
     */
    private long pendingSeekMs = -1L;
    private long eventSequence;
    /**
     * Maps a clip index to its downloaded file. It is concurrent because the download thread
     * writes it while the main thread reads and prunes it.
     */
    private final ConcurrentHashMap<Integer, File> cache = new ConcurrentHashMap<>();
    /**
     * False while appendPlaylist may still add clips. This changes end-of-list handling and head
     * validation.
     */
    private boolean playlistComplete = true;
    private HqHeadMerger headMerger;
    private File headFile;
    private String headCacheKey = "";
    /**
     * Length the merged head should reach. The default is 300 s, and showConfigured always
     * overwrites it from headSeconds.
     */
    private long headTargetMs = 300L * 1000L;
    /**
     * Number of leading clips merged into the head file. headDurationMs is their summed length;
     * both are computed once in attach.
     */
    private int headCount;
    private long headDurationMs;
    private boolean headPlaying;
    private boolean headPreparing;
    private boolean headCacheHit;
    private boolean networkStream;
    private ImageButton fullscreenButton;
    private View recordMask;
    private ScreenRecordingObserver recordingObserver;
    private boolean recordingVisible;
    /**
     * Serialises the continuous source's get and publish calls so cache lookups, downloads and
     * replacements do not interleave.
     */
    private final Object clipTransferLock = new Object();
    /**
     * The clip arrays are volatile and appendPlaylist swaps in whole new arrays, so background
     * readers see either the old list or the new one.
     */
    private volatile long[] clipDurations;
    private volatile String[] clipUrls;
    private volatile long loadGeneration;
    /**
     * Called from the recording observer, and repeated values are ignored. On a visible recording
     * it pauses and shows the mask. When recording stops it only reports the change, so the mask
     * and the pause stay until resumePlayback is called.
     */
    private void onRecordingVisibility(boolean visible) {
        if (disposed || recordingVisible == visible) return;

        recordingVisible = visible;
        if (visible) {
            if (player != null) player.pause();
            if (recordMask != null) recordMask.setVisibility(View.VISIBLE);
            emitJs("RECORDING_START", "source=android_system");
        } else {
            emitJs("RECORDING_STOP", "source=android_system");
        }
    }
    private float rate = 1f;
    private boolean fullscreen;
    /**
     * Byte budget for all files in the cache map together, 64 MiB. It is checked before and during
     * downloads and when the continuous source publishes.
     */
    private static final long CACHE_BYTES = 64L * 1024L * 1024L;
    /**
     * Amount of upcoming content, 120 s, that prefetchAround warms and that the continuous window
     * keeps.
     */
    private static final long WARM_MS = 120_000L;
    private static final long FETCH_MS = 30_000L;
    private static final long PREFETCH_BATCH_MS = 45_000L;
    /**
     * Seeks of at least 180 s need approval from the listener through resolveSeek. Shorter ones
     * are applied at once.
     */
    private static final long LARGE_SEEK_MS = 180_000L;
    /**
     * How long a large-seek request waits for resolveSeek before it is refused with reason
     * bridge_timeout.
     */
    private static final long SEEK_PROTECTION_MS = 3_000L;
    private volatile ContinuousHlsSource continuousSource;
    /**
     * Absolute timeline position where the continuous source begins. The player's time is added to
     * it to get the overall position.
     */
    private long continuousBaseMs;
    /**
     * Set when the end of the loaded clips is reached while the playlist is still incomplete.
     * appendPlaylist clears it and then either continues playback or reports ENDED.
     */
    private boolean waitingForSegments;

    /**
     * Runs every 400 ms on the overlay's queue. It stops once disposed or the overlay is gone, and
     * detach also removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (disposed || overlay == null) return;
            checkSeekConfirmation();
            syncContinuousPosition();
            updateProgress();
            // While the merged head plays and 20 s or less of it remains, the first tail clip
            // (index headCount) starts warming so the switch does not have to wait for it.
            if (headPlaying && !headPreparing && player != null && player.isPlaying()
                    && headDurationMs - playedMs() <= 20_000L) {
                prefetchAround(headCount);
            }
            long now = SystemClock.elapsedRealtime();
            // Each tick adds the elapsed time, capped at 1000 ms. Ticks 400 ms apart add 400 each,
            // but a 5 s stall adds only 1000, so gaps never inflate the heartbeat.
            if (lastTickAt > 0 && player != null && player.isPlaying() && seekTargetMs < 0
                    && !playFailed) {
                activeHeartbeatMs += Math.min(1000L, Math.max(0L, now - lastTickAt));
            }
            lastTickAt = now;
            // POSITION is sent at most once per second, and only while playing normally with no
            // pending seek.
            if (player != null && player.isPlaying() && seekTargetMs < 0 && !playFailed
                    && now - lastPositionAt >= 1000L) {
                lastPositionAt = now;
                emitJs("POSITION", "");
            }
            // After 30 s of counted playing a HEARTBEAT is sent and the counter resets to zero.
            // Any time over 30000 ms is dropped rather than carried over.
            if (player != null && player.isPlaying() && seekTargetMs < 0 && !playFailed
                    && activeHeartbeatMs >= 30_000L) {
                activeHeartbeatMs = 0L;
                emitJs("HEARTBEAT", "durationMs=30000;positionMs=" + playedMs()
                        + ";playbackRate=" + rate);
            }
            // The watermark is moved at most every 2.5 s, not on every 400 ms tick.
            if (now - lastWatermarkAt >= 2500L) {
                lastWatermarkAt = now;
                floatWatermark();
            }
            overlay.postDelayed(this, 400L);
        }
    };

    private VlcPlayerHost(Activity activity, String[] clipUrls, long[] clipDurations, String watermark) {
        this.activity = activity;
        this.clipUrls = clipUrls;
        this.clipDurations = clipDurations;
        this.watermark = watermark == null ? "" : watermark;
        // Each host gets its own random cache directory, so a new host never shares segment files
        // with one that is still shutting down.
        this.cacheDirectory = new File(activity.getCacheDir(), "vlc-" + UUID.randomUUID());
        this.cacheDirectory.mkdirs();
        this.originalSecure = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /**
     * Hides any current player first, on the main thread, so no active host is still using the
     * head cache while it is cleared.
     */
    public static void clearHeadCache(Activity activity) {
        MAIN.post(() -> {
            hideNow();
            HqHeadMerger.clear(activity);
        });
    }

    /**
     * 在 JS 提供的可见原生槽位内显示播放器。
     * <p>{@code startMs} 仅在分片开始播放时作为起点；后续分片从 0 开始。
     */
    public static void showBound(Activity activity, String segments, String fallback, long startMs,
                                 int x, int y, int width, int height, String durations,
                                 String watermark, String instanceId, boolean secure,
                                 PlayerEventListener listener) {
        // Passes an empty head key, so attach skips the head phase; the playlist is treated as
        // complete and headSeconds defaults to 300.
        showConfigured(activity, segments, fallback, startMs, x, y, width, height, durations,
                watermark, instanceId, secure, listener, "", true, 300);
    }

    /**
     * Same as showHeadConfigured but with a fixed head length of 300 s.
     */
    public static void showHeadBound(Activity activity, String sourceSegments, String fallback,
                                     long startMs, int x, int y, int width, int height, String durations,
                                     String watermark, String instanceId, boolean secure,
                                     PlayerEventListener listener, String headCacheKey,
                                     boolean playlistComplete) {
        showConfigured(activity, sourceSegments, fallback, startMs, x, y, width, height, durations,
                watermark, instanceId, secure, listener, headCacheKey, playlistComplete, 300);
    }
    public static String cachedHeadKeys(Activity activity) {
        return HqHeadMerger.cachedKeys(activity);
    }

    public static void showHeadConfigured(Activity activity, String segments, String fallback, long startMs,
                                          int x, int y, int width, int height, String durations,
                                          String watermark, String instanceId, boolean secure,
                                          PlayerEventListener listener, String headCacheKey,
                                          boolean playlistComplete, int headSeconds) {
        showConfigured(activity, segments, fallback, startMs, x, y, width, height, durations,
                watermark, instanceId, secure, listener, headCacheKey, playlistComplete, headSeconds);
    }

    /**
     * Shared setup for the listener-based entry points. All work runs on the main thread and
     * starts by discarding any current host.
     */
    private static void showConfigured(Activity activity, String segments, String fallback, long startMs,
                                       int x, int y, int width, int height, String durations,
                                       String watermark, String instanceId, boolean secure,
                                       PlayerEventListener listener, String headCacheKey,
                                       boolean playlistComplete, int headSeconds) {
        MAIN.post(() -> {
            // The previous host is removed before the arguments are checked, so even a rejected
            // call leaves no player on screen.
            hideNow();
            String[] urls = splitClips(segments, fallback);
            if (activity == null || urls.length == 0 || listener == null) return;

            VlcPlayerHost next = new VlcPlayerHost(activity, urls, parseDurations(
                    durations, urls.length), watermark);
            // When no segment list is given, the single fallback URL is played directly by libVLC
            // and no downloading is done.
            next.networkStream = segments == null || segments.trim().isEmpty();
            next.headCacheKey = headCacheKey == null ? "" : headCacheKey;
            // headSeconds is clamped to 1..86400 before converting to ms. For example, 0 becomes
            // 1000 ms and 100000 becomes 86,400,000 ms.
            next.headTargetMs = Math.max(1, Math.min(86_400, headSeconds)) * 1000L;
            next.playlistComplete = playlistComplete;
            next.instanceId = instanceId;
            next.eventListener = listener;
            // Published before READY and attach, so commands posted after this runnable already
            // reach the new host.
            instance = next;
            if (secure) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            // Sent before attach creates the player, so its positionMs is 0 and its durationMs
            // comes only from the supplied durations.
            next.emitJs("READY", "");
            next.attach(x, y, width, height, startMs);
            // The recording observer is only registered for secure sessions on API 35 and above.
            // If registration fails, the window keeps its FLAG_SECURE protection.
            if (secure && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                try {
                    next.recordingObserver = new ScreenRecordingObserver(
                            activity,
                            visible -> next.onRecordingVisibility(visible)
                    );
                } catch (RuntimeException registerFailed) {
                    Log.w("ST_PLAYER",
                            "[WARN] 系统录屏回调未注册，窗口保护继续生效",
                            registerFailed);
                }
            }
        });
    }

    /**
     * Resolves a pending large seek with a wait hint of one second for the refusal message.
     */
    public static void resolveSeek(final String id, final boolean allowed) {
        resolveSeekWithWait(id, allowed, 1);
    }

    public static void resolveSeekWithWait(final String id, final boolean allowed,
                                           final int waitSeconds) {
        MAIN.post(() -> {
            VlcPlayerHost host = instance;
            // Answers meant for a replaced host, or arriving after the timeout or an earlier
            // answer, are ignored.
            if (host == null || !id.equals(host.instanceId)) return;
            if (host.pendingSeekMs < 0) return;

            final long target = host.pendingSeekMs;
            // Cleared before acting, so the pending timeout and any duplicate answer become
            // no-ops.
            host.pendingSeekMs = -1L;
            if (allowed) {
                host.emitJs("SEEK", "from=" + (host.pendingSeekFromMs / 1000L)
                        + ";to=" + (target / 1000L)
                        + ";distance=" + (Math.abs(target - host.pendingSeekFromMs) / 1000L));
                host.seekTo(target);
            } else {
                host.emitJs("SEEK_PROTECTED", "distance="
                        + (Math.abs(target - host.pendingSeekFromMs) / 1000L));
                // The wait shown to the user is at least one second, even when waitSeconds is zero
                // or negative.
                Toast.makeText(host.activity,
                        "操作较快，请 " + Math.max(1, waitSeconds) + " 秒后再大幅拖动",
                        Toast.LENGTH_SHORT).show();
                // Snaps the seek bar back from where the user dragged it to the real position.
                host.updateProgress();
            }
        });
    }

    /**
     * 在指定矩形内显示播放器。
     *
     * @param segments 切片地址，换行分隔；为空时使用 fallback
     * @param fallback 兼容的单地址
     * @param startMs 起始播放时点（毫秒）
     * @param x,y,width,height 覆盖层位置与尺寸
     * @param durations 逗号分隔的分片时长（毫秒）
     * @param watermark 动态浮动水印文字
     */
    public static void show(Activity activity, String segments, String fallback, long startMs,
                            int x, int y, int width, int height, String durations, String watermark) {
        // Variant without a listener or instance id. emitJs does nothing, id-based commands never
        // match, and askLargeSeek returns early, so drags of 180 s or more are just snapped back.
        MAIN.post(() -> {
            hideNow();
            String[] urls = splitClips(segments, fallback);
            if (activity == null || urls.length == 0) return;
            VlcPlayerHost next = new VlcPlayerHost(activity, urls, parseDurations(durations,
                    urls.length), watermark);
            next.networkStream = segments == null || segments.trim().isEmpty();
            instance = next;
            next.attach(x, y, width, height, startMs);
        });
    }

    /**
     * Can be called from any thread. Off the main thread, the teardown is posted to it.
     */
    public static void hide() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            hideNow();
        } else {
            MAIN.post(VlcPlayerHost::hideNow);
        }
    }

    /**
     * Grows the playlist in place without restarting playback. A list shorter than the current one
     * is ignored.
     */
    public static void appendPlaylist(final String id, String segments, String durations,
                                      final boolean complete) {
        MAIN.post(() -> {
            final VlcPlayerHost host = instance;
            if (host == null || host.disposed || !id.equals(host.instanceId)) return;
            String[] nextUrls = splitClips(segments, null);
            if (nextUrls.length < host.clipUrls.length) return;
            long[] nextDurations = parseDurations(durations, nextUrls.length);
            // Known durations never shrink. For example, an old value of 6000 and a new value of 0
            // at the same index keeps 6000, so lengths learned from the player survive.
            for (int i = 0; i < host.clipDurations.length; i++) {
                nextDurations[i] = Math.max(nextDurations[i], host.clipDurations[i]);
            }
            host.clipDurations = nextDurations;
            host.clipUrls = nextUrls;
            host.playlistComplete = complete;
            host.updateProgress();
            // If playback was stalled at the end of the list, it continues with the newly added
            // clip. If nothing new arrived and the list is now complete, ENDED is reported
            // instead.
            if (host.waitingForSegments && host.nextClipIndex() < nextUrls.length) {
                host.waitingForSegments = false;
                host.playNext();
            } else if (host.waitingForSegments && complete) {
                host.waitingForSegments = false;
                host.emitJs("ENDED", "positionMs=" + host.playedMs());
            }
        });
    }

    /**
     * 设置播放倍速。本适配层只作用于当前播放器实例。
     */
    public static void setRate(float nextRate) {
        // Clamps to 0.5..2, so 3 becomes 2. The rate is only stored when a player exists, and
        // playUri reapplies it to every new media.
        MAIN.post(() -> {
            VlcPlayerHost host = instance;
            if (host != null && host.player != null) {
                host.rate = Math.max(0.5f, Math.min(2f, nextRate));
                host.player.setRate(host.rate);
            }
        });
    }

    /**
     * Reads the host on the caller's thread. Returning true tells the caller the request was
     * handled while the actual exit runs later on the main thread.
     */
    public static boolean exitFullscreenIfNeeded() {
        VlcPlayerHost host = instance;
        if (host == null || !host.fullscreen) return false;
        MAIN.post(() -> {
            if (instance != null) instance.setFullscreen(false);
        });
        return true;
    }

    /**
     * Turning protection off only clears FLAG_SECURE when the window did not have it before this
     * host was created.
     */
    public static void setSecure(boolean secure) {
        MAIN.post(() -> {
            VlcPlayerHost host = instance;
            if (host == null) return;
            Window window = host.activity.getWindow();
            if (secure) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            else if (!host.originalSecure) window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }
    /**
     * Also shows the record mask, so the viewer must tap it, which sends RESUME_REQUEST, before
     * playback is resumed through resumePlayback.
     */
    public static void pausePlayback() {
        MAIN.post(() -> {
            VlcPlayerHost host = instance;
            if (host == null || host.player == null) return;
            host.wantsPlayback = false;
            if (host.player.isPlaying()) host.player.pause();
            host.setPlayingIcon(false);
            if (host.recordMask != null) host.recordMask.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Refused with a toast while a recording is visible. Otherwise the mask is hidden and the play
     * intent is set.
     */
    public static void resumePlayback() {
        MAIN.post(() -> {
            VlcPlayerHost host = instance;
            if (host == null || host.player == null) return;

            if (host.recordingVisible) {
                Toast.makeText(host.activity,
                        "请先停止录屏",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (host.recordMask != null) host.recordMask.setVisibility(View.GONE);
            host.wantsPlayback = true;
            // While failed or while the head is being prepared, only the intent is set. The head's
            // later playUri call starts playback on its own.
            if (!host.playFailed && !host.headPreparing) host.player.play();
            host.setPlayingIcon(true);
        });
    }
    public static boolean isRecordingVisible() {
        VlcPlayerHost host = instance;
        return host != null && host.recordingVisible;
    }

    /**
     * instance is cleared before detach, so commands posted during teardown find no host.
     */
    private static void hideNow() {
        VlcPlayerHost host = instance;
        instance = null;
        if (host != null) host.detach();
    }

    /**
     * Splits on newlines, trims each entry and drops blank ones. The fallback is used only when no
     * segment remains.
     */
    private static String[] splitClips(String segments, String fallback) {
        ArrayList<String> values = new ArrayList<>();
        if (segments != null) {
            for (String item : segments.split("\\n")) {
                if (item != null && !item.trim().isEmpty()) values.add(item.trim());
            }
        }
        if (values.isEmpty() && fallback != null && !fallback.trim().isEmpty()) {
            values.add(fallback.trim());
        }
        return values.toArray(new String[0]);
    }

    /**
     * Always returns exactly count entries. Missing, unparsable or negative values become 0. For
     * example, "4000,x,-5" with count 4 gives [4000,0,0,0].
     */
    private static long[] parseDurations(String durations, int count) {
        long[] result = new long[count];
        if (durations == null || durations.trim().isEmpty()) return result;
        String[] parts = durations.split(",");
        for (int i = 0; i < count && i < parts.length; i++) {
            try { result[i] = Math.max(0L, Long.parseLong(parts[i].trim())); }
            catch (NumberFormatException ignored) { result[i] = 0L; }
        }
        return result;
    }

    /**
     * Must run on the main thread with the clip arrays set. It builds libVLC, the overlay and the
     * controls, then starts the chosen playback path.
     */
    private void attach(int x, int y, int width, int height, long startMs) {
        ArrayList<String> options = new ArrayList<>();
        options.add("--network-caching=2500");
        options.add("--http-reconnect");
        libVlc = new LibVLC(activity, options);
        overlay = LayoutInflater.from(activity).inflate(R.layout.overlay_vlc_player, null);
        // Width and height are clamped to at least 1 and the margins to at least 0. The same
        // clamped values are stored for restoring after fullscreen.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
        lp.leftMargin = Math.max(0, x);
        lp.topMargin = Math.max(0, y);
        lp.gravity = Gravity.TOP | Gravity.START;
        videoLayout = overlay.findViewById(R.id.vlc_video);
        seekBar = overlay.findViewById(R.id.vlc_seek);
        timeText = overlay.findViewById(R.id.vlc_time);
        statusText = overlay.findViewById(R.id.vlc_status);
        preparationProgress = overlay.findViewById(R.id.vlc_preparation_progress);
        playButton = overlay.findViewById(R.id.vlc_play);
        fullscreenButton = overlay.findViewById(R.id.vlc_fullscreen);
        recordMask = overlay.findViewById(R.id.vlc_record_mask);
        watermarkView = overlay.findViewById(R.id.vlc_watermark);
        embedX = Math.max(0, x); embedY = Math.max(0, y);
        embedW = Math.max(1, width); embedH = Math.max(1, height);
        if (watermark.isEmpty()) watermarkView.setVisibility(View.GONE);
        else watermarkView.setText(watermark);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(overlay, lp);
        player = new MediaPlayer(libVlc);
        player.attachViews(videoLayout, null, false, false);
        playButton.setOnClickListener(v -> {
            // Taps are ignored while playback has failed or the head is being prepared.
            if (player == null || playFailed || headPreparing) return;

            if (recordingVisible) {
                Toast.makeText(activity, "请先停止录屏", Toast.LENGTH_SHORT).show();
                return;
            }

            if (player.isPlaying()) {
                wantsPlayback = false;
                player.pause();
                setPlayingIcon(false);
            } else {
                wantsPlayback = true;
                player.play();
                setPlayingIcon(true);
            }
        });
        if (fullscreenButton != null) {
            fullscreenButton.setOnClickListener(v -> setFullscreen(!fullscreen));
        }
        // The seek bar works in thousandths of the total duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}
            // Maps the released thumb to a timeline position. With a total of 600000 ms and
            // progress 250, the target is 150000 ms.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                seeking = false;
                long from = playedMs();
                long to = totalDuration() * bar.getProgress() / 1000L;
                if (!allowSeek(from, to)) {
                    updateProgress();
                    return;
                }
                seekTo(to);
            }
        });
        // Starts the ticker. It stops itself once detach clears the overlay or sets disposed.
        overlay.post(ticker);
        recordMask.setOnClickListener(v ->
                emitJs("RESUME_REQUEST", ""));
        // 网络流或单个 m3u8 直接交给 libVLC 播放
        if (networkStream || (clipUrls.length == 1 && clipUrls[0].contains(".m3u8"))) {
            if (statusText != null) statusText.setVisibility(View.GONE);
            // startMs becomes the seek target that checkSeekConfirmation applies and confirms.
            playUri(Uri.parse(clipUrls[0]), startMs);
            return;
        }
        // Finds the clip that contains startMs. With durations [10000,10000,10000] and a start of
        // 25000, the target is clip 2 at offset 5000. The search stops early at a clip with
        // unknown (zero) duration or at the last clip.
        long offset = Math.max(0L, startMs);
        int target = 0;
        while (target + 1 < clipUrls.length && clipDurations[target] > 0
                && offset >= clipDurations[target]) {
            offset -= clipDurations[target];
            target++;
        }
        // Gathers leading clips into the head until headTargetMs is reached. Every clip counted
        // must last 1..60000 ms, otherwise playback fails. With 6000 ms clips and a 300 s target,
        // the head holds 50 clips.
        if (!headCacheKey.isEmpty()) {
            for (long duration : clipDurations) {
                if (headDurationMs >= headTargetMs) break;
                if (duration <= 0 || duration > 60_000L) {
                    failPlayback("invalid_head_duration");
                    return;
                }
                headDurationMs += duration;
                headCount++;
            }
            // Fails when no clip was gathered, or when the list is incomplete and the head is
            // still shorter than its target, because later clips may be missing.
            if (headCount == 0 || (!playlistComplete && headDurationMs < headTargetMs)) {
                failPlayback("head_not_ready");
                return;
            }
        }
        playClip(target, offset);
    }

    /**
     * libVLC delivers these events off the main thread. Each one is checked against the captured
     * generation both before and after posting, so events from an earlier media are dropped.
     */
    private void bindPlayerEvents(long generation) {
        player.setEventListener(event -> {
            if (disposed || generation != loadGeneration) return;

            if (event.type == MediaPlayer.Event.EndReached) {
                MAIN.post(() -> {
                    // An end reached while a position is still being confirmed is ignored, because
                    // a seek near the end can briefly raise it.
                    if (disposed || generation != loadGeneration || playFailed || seekTargetMs >= 0) return;
                    if (nextClipIndex() < clipUrls.length) playNext();
                    else {
                        // At the last loaded clip, an incomplete list waits for appendPlaylist and
                        // a complete list ends.
                        waitingForSegments = !playlistComplete;
                        if (waitingForSegments && statusText != null) {
                            statusText.setText("后续内容准备中，将自动继续播放");
                            statusText.setVisibility(View.VISIBLE);
                        }
                        emitJs(waitingForSegments ? "WAITING" : "ENDED", "positionMs=" + playedMs());
                    }
                });
            } else if (event.type == MediaPlayer.Event.EncounteredError) {
                MAIN.post(() -> {
                    if (generation == loadGeneration) failPlayback("native_playback_error");
                });
            } else if (event.type == MediaPlayer.Event.Playing) {
                MAIN.post(() -> {
                    if (disposed || generation != loadGeneration || playFailed) return;
                    // libVLC starts on its own after playUri. This pauses it again when a
                    // recording is visible or the user has paused.
                    if (recordingVisible || !wantsPlayback) {
                        player.pause();
                        return;
                    }

                    if (seekTargetMs >= 0) {
                        checkSeekConfirmation();
                    } else {
                        confirmPlaying();
                    }
                });
            } else if (event.type == MediaPlayer.Event.Paused) {
                MAIN.post(() -> {
                    if (disposed || generation != loadGeneration) return;
                    setPlayingIcon(false);
                    emitJs("PAUSE", "");
                });
            } else if (event.type == MediaPlayer.Event.LengthChanged && networkStream
                    && clipIndex < clipDurations.length) {
                MAIN.post(() -> {
                    if (!disposed && generation == loadGeneration && player != null) {
                        clipDurations[clipIndex] = Math.max(clipDurations[clipIndex], player.getLength());
                        updateProgress();
                        emitJs("DURATION", "");
                    }
                });
            }
        });
    }
    /**
     * While the head plays, the merged file covers clips 0..headCount-1, so the next clip is
     * headCount rather than clipIndex + 1.
     */
    private int nextClipIndex() { return headPlaying ? headCount : clipIndex + 1; }

    private void playNext() {
        if (advancing || disposed || instance != this) return;
        if (nextClipIndex() >= clipUrls.length) return;
        advancing = true;
        playClip(nextClipIndex(), 0);
        advancing = false;
    }

    /**
     * Starts a new load. The generation bump makes every earlier download, merger callback and
     * player event stale before the player is stopped.
     */
    private void playClip(final int target, long localStartMs) {
        if (player == null || target < 0 || target >= clipUrls.length || disposed) return;
        final long generation = ++loadGeneration;
        closeContinuousSource();
        HttpURLConnection active = activePrefetch;
        if (active != null) active.disconnect();
        // A queued prefetch for the old position is dropped, and a running one is cut off by
        // disconnecting its connection.
        downloads.getQueue().clear();
        // The listener is removed before stop, so events raised while stopping are not handled.
        player.setEventListener(null);
        player.stop();
        headPlaying = false;
        headPreparing = false;
        clipIndex = target;
        seekTargetMs = -1L;
        playFailed = false;
        // A target inside the head becomes a position inside the merged file. Target 2 at offset
        // 1000 with clips of 6000 ms gives 13000.
        if (headCount > 0 && target < headCount) {
            long headStart = localStartMs;
            for (int i = 0; i < target; i++) headStart += clipDurations[i];
            playHead(headStart, generation);
            return;
        }
        // A complete list of more than one clip with a matching duration array is played as one
        // continuous source.
        if (playlistComplete && clipDurations.length == clipUrls.length && clipDurations.length > 1) {
            playContinuous(target, localStartMs, generation);
            return;
        }
        // Otherwise the clip is played from its cached file, or downloaded first with a 30 s
        // deadline.
        pruneCache(target);
        File local = cache.get(target);
        if (local != null && local.exists()) { playUri(Uri.fromFile(local), localStartMs); return; }
        if (statusText != null) { statusText.setText("正在准备当前片段，请稍候"); statusText.setVisibility(View.VISIBLE); }
        downloads.execute(() -> {
            boolean ok = prefetch(target, generation, SystemClock.elapsedRealtime() + FETCH_MS);
            MAIN.post(() -> {
                if (disposed || instance != this || generation != loadGeneration) return;
                File ready = cache.get(target);
                if (ok && ready != null && ready.exists()) playUri(Uri.fromFile(ready), localStartMs);
                else failPlayback("segment_prepare_timeout");
            });
        });
    }
    /**
     * Serves the clips from the target onward as one continuous source, with continuousBaseMs
     * holding the absolute time of the target clip.
     */
    private void playContinuous(final int target, final long localStartMs, final long generation) {
        pruneCache(target);
        long start = 0L;
        for (int i = 0; i < target; i++) start += clipDurations[i];
        continuousBaseMs = start;
        try {
            final ContinuousHlsSource source = new ContinuousHlsSource(clipDurations, target,
                    new ContinuousHlsSource.Store() {
                @Override public boolean active() { return loadActive(generation); }
                @Override public File get(int index, long deadline) throws IOException {
                    synchronized (clipTransferLock) {
                        // Waits in 100 ms steps while the requested clip is beyond the warm
                        // window, or is not cached and the budget is full. The wait ends when
                        // playback moves on, the load becomes stale, or the index falls behind the
                        // clip before the current one.
                        while (loadActive(generation) && index >= clipIndex - 1
                                && (outsideContinuousWindow(index)
                                || (!cache.containsKey(index)
                                && cachedBytes() >= CACHE_BYTES))) {
                            try { Thread.sleep(100L); }
                            catch (InterruptedException cancelled) {
                                Thread.currentThread().interrupt();
                                throw new IOException("连续源已取消");
                            }
                        }
                        if (!loadActive(generation) || index < clipIndex - 1) {
                            throw new IOException("连续源请求已过期");
                        }
                        File cached = cache.get(index);
                        if (cached != null && cached.isFile()) return cached;
                        // The download runs while the lock is held, so the store fetches one clip
                        // at a time.
                        if (!prefetch(index, generation, SystemClock.elapsedRealtime() + FETCH_MS)) {
                            throw new IOException("连续分片获取失败 clip=" + index);
                        }
                        File prepared = cache.get(index);
                        if (prepared == null || !prepared.isFile()) {
                            throw new IOException("连续分片未发布");
                        }
                        return prepared;
                    }
                }

                // Replaces the cached file for index with the candidate, renamed to the expected
                // path plus ".ts". This only happens if the cache still holds the expected file,
                // and the budget check counts the size difference of the swap.
                @Override public File publish(int index, File expected,
                        File candidate) throws IOException {
                    synchronized (clipTransferLock) {
                        if (!loadActive(generation) || cache.get(index) != expected) {
                            throw new IOException("连续分片发布代次已失效");
                        }
                        if (candidate.length() <= 0L || cachedBytes() - expected.length()
                                + candidate.length() > CACHE_BYTES) {
                            throw new IOException("连续分片超过缓存预算");
                        }
                        File converted = new File(expected.getPath() + ".ts");
                        if (!candidate.renameTo(converted)) {
                            throw new IOException("连续分片成品发布失败");
                        }
                        cache.put(index, converted);
                        expected.delete();
                        return converted;
                    }
                }
            });
            continuousSource = source;
            // The source is prepared on the download thread. Playback starts only if this load and
            // this source are still current when the main thread runs.
            downloads.execute(() -> {
                try {
                    source.prepare(target);
                    MAIN.post(() -> {
                        if (!loadActive(generation) || continuousSource != source) return;
                        Log.i("ST_PLAYER",
                                "[INFO] 安卓正片连续源启用 origin=" + target);
                        playUri(Uri.parse(source.url()), localStartMs);
                    });
                } catch (Exception failed) {
                    Log.w("ST_PLAYER",
                            "[WARN] 安卓连续源初始化失败 type="
                                    + failed.getClass().getSimpleName());
                    MAIN.post(() -> {
                        if (loadActive(generation)) {
                            failPlayback("continuous_prepare_failed");
                        }
                    });
                }
            });
        } catch (Exception failed) {
            failPlayback("continuous_source_failed");
        }
    }
    /**
     * A clip is outside the window if it lies before the clip preceding the current one, or if the
     * durations from the current clip through it exceed 120 s. With clipIndex 3 and 50000 ms
     * clips, index 4 totals 100000 and is inside, while index 5 totals 150000 and is outside.
     */
    private boolean outsideContinuousWindow(int index) {
        if (index < Math.max(0, clipIndex - 1)) return true;
        long range = 0L;
        for (int i = clipIndex; i <= index && i < clipDurations.length; i++) {
            range += clipDurations[i];
        }
        return range > WARM_MS;
    }

    /**
     * Maps the player's absolute time back to a clip index so pruning and the store's window
     * follow playback. The last clip catches any time past the total.
     */
    private void syncContinuousPosition() {
        if (continuousSource == null || player == null || seekTargetMs >= 0 || playFailed) return;
        long absolute = continuousBaseMs + Math.max(0L, player.getTime());
        long start = 0L;
        for (int i = 0; i < clipDurations.length; i++) {
            if (start + clipDurations[i] > absolute || i == clipDurations.length - 1) {
                if (clipIndex != i) {
                    clipIndex = i;
                    pruneCache(i);
                    Log.i("ST_PLAYER",
                            "[INFO] 安卓连续源时间轴推进 clip=" + i);
                }
                return;
            }
            start += clipDurations[i];
        }
    }

    /**
     * The field is cleared before closing, so readers on other threads stop using the source at
     * once.
     */
    private void closeContinuousSource() {
        ContinuousHlsSource source = continuousSource;
        continuousSource = null;
        if (source != null) source.close();
    }
    /**
     * Plays the merged head, reusing an already built file. Otherwise it runs the merger on the
     * download thread and shows a preparation progress bar.
     */
    private void playHead(final long localStartMs, final long generation) {
        headPlaying = true;
        clipIndex = 0;
        if (headFile != null && headFile.isFile()) { playUri(Uri.fromFile(headFile), localStartMs); return; }
        headPreparing = true;
        if (headMerger != null) headMerger.cancel();
        // Only the newest merger is kept, and a previous one is cancelled.
        final HqHeadMerger merger = new HqHeadMerger(); headMerger = merger;
        statusText.setVisibility(View.GONE);
        preparationProgress.setProgress(0);
        preparationProgress.setVisibility(View.VISIBLE);
        // The arrays are snapshotted so later duration updates or list swaps do not change what
        // the merger works on.
        final String[] urls = clipUrls.clone(); final long[] durations = clipDurations.clone();
        downloads.execute(() -> {
            try {
                File merged = merger.prepare(activity, headCacheKey, urls, durations, headCount,
                        (done, total, phase) -> MAIN.post(() -> {
                            if (!loadActive(generation)) return;
                            if ("缓存命中".equals(phase)) headCacheHit = true;
                            Log.i("ST_PLAYER", "[INFO] 高清片头阶段=" + phase
                                    + " 分片=" + done + "/" + total);
                            // The merge phase maps to 90..99 and the other phases to 0..90. For
                            // example, 5 of 10 gives 45, and 5 of 10 in the merge phase gives 95.
                            // A cache hit shows 100, and any other value is capped at 99.
                            int value = "合并".equals(phase)
                                    ? 90 + Math.round(9f * done / Math.max(1, total))
                                    : Math.round(90f * done / Math.max(1, total));
                            preparationProgress.setProgress("缓存命中".equals(phase)
                                    ? 100 : Math.min(99, value));
                            emitJs("HEAD_PROGRESS",
                                    "done=" + done + ";total=" + total + ";stage=" + phase);
                        }));
                MAIN.post(() -> {
                    // A merge that finished after the load became stale is cancelled and not
                    // played.
                    if (!loadActive(generation)) { merger.cancel(); return; }
                    headFile = merged; headPreparing = false;
                    playUri(Uri.fromFile(merged), localStartMs);
                });
            } catch (Exception failed) {
                Log.e("ST_PLAYER", "[ERR] 高清片头准备失败", failed);
                merger.cancel();
                String detail = failed.getMessage();
                // The exception message is added to the error reason only if it is 1..100
                // characters, all from the allowed set.
                boolean safeDetail = detail != null
                        && detail.matches("[-\\u4e00-\\u9fa5A-Za-z0-9 \\uff0c\\u3002:\\uff1a,._()]{1,100}");
                String reason = "head_prepare_failed;error="
                        + failed.getClass().getSimpleName()
                        + (safeDetail ? ";detail=" + detail : "");
                MAIN.post(() -> {
                    if (!loadActive(generation)) return;
                    headPreparing = false;
                    failPlayback(reason);
                });
            }
        });
    }

    /**
     * Loads a URI, applies the current rate and binds events to the current generation. Every
     * start, even at 0, goes through position confirmation.
     */
    private void playUri(Uri uri, long localStartMs) {
        Media media = new Media(libVlc, uri);
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=2500");
        player.setMedia(media);
        media.release();
        player.setRate(rate);
        bindPlayerEvents(loadGeneration);
        playFailed = false;
        seekTargetMs = Math.max(0L, localStartMs);
        // A seek is only needed for a start after 0. A start at 0 is confirmed without calling
        // setTime.
        seekRequired = localStartMs > 0L;
        seekDeadline = SystemClock.elapsedRealtime() + FETCH_MS;
        nextSeekAttempt = 0L;
        seekAttempts = 0;
        player.play();
        // play is always called to open the media, then immediately paused when recording is
        // visible or the user paused.
        if (recordingVisible || !wantsPlayback) player.pause();
    }

    /**
     * Called from the ticker and Playing events. It confirms that the player reached seekTargetMs,
     * retries setTime, or fails after the deadline.
     */
    private void checkSeekConfirmation() {
        if (disposed || player == null || playFailed) return;
        if (seekTargetMs < 0) return;

        long now = SystemClock.elapsedRealtime();
        // While paused on purpose, the deadline keeps moving forward so a long pause is not
        // reported as a failure.
        if (!wantsPlayback || recordingVisible) {
            seekDeadline = now + FETCH_MS;
            return;
        }

        long actual = player.getTime();
        // Confirmed when playing within 1.5 s of the target, and only after at least one setTime
        // when a seek is required. A 0 ms start with no seek required is confirmed once the player
        // reports 0..1500 ms.
        if (player.isPlaying() && (!seekRequired || seekAttempts > 0) && actual >= 0
                && Math.abs(actual - seekTargetMs) <= 1500L) {
            seekTargetMs = -1L;
            lastTickAt = now;
            emitJs("POSITION", "");
            confirmPlaying();
            return;
        }
        if (now >= seekDeadline) {
            failPlayback("resume_position_unconfirmed");
            return;
        }
        // Up to three setTime calls, at least 3 s apart. A 0 ms target that needs no seek never
        // triggers one.
        if (player.isPlaying() && (seekRequired || seekTargetMs > 0) && seekAttempts < 3
                && now >= nextSeekAttempt) {
            seekAttempts++;
            player.setTime(seekTargetMs);
            nextSeekAttempt = now + 3000L;
        }
    }

    /**
     * Clears the preparation UI and reports PLAY, with headCache set to hit or built for the head
     * and tail otherwise.
     */
    private void confirmPlaying() {
        if (statusText != null) statusText.setVisibility(View.GONE);
        if (preparationProgress != null) preparationProgress.setVisibility(View.GONE);
        setPlayingIcon(true);
        emitJs("PLAY", "headCache=" + (headPlaying
                ? (headCacheHit ? "hit" : "built") : "tail"));
        // After a tail clip starts, the following clips are warmed. Head playback warms the tail
        // from the ticker instead.
        if (!headPlaying) prefetchAround(nextClipIndex());
    }

    /**
     * Runs only once per failure state. The generation bump and disconnect stop all pending work,
     * and the user must reload to play again.
     */
    private void failPlayback(String reason) {
        if (disposed || playFailed) return;

        playFailed = true;
        closeContinuousSource();
        if (headMerger != null) headMerger.cancel();
        loadGeneration++;
        downloads.getQueue().clear();
        HttpURLConnection active = activePrefetch;
        if (active != null) active.disconnect();
        seekTargetMs = -1L;
        if (player != null) player.pause();
        setPlayingIcon(false);
        if (statusText != null) {
            statusText.setText("播放准备失败，请返回页面重试");
            statusText.setVisibility(View.VISIBLE);
        }
        if (preparationProgress != null) {
            preparationProgress.setVisibility(View.GONE);
        }
        emitJs("ERROR", "reason=" + reason);
    }

    private void seekTo(long absoluteMs) {
        if (headPreparing) return;
        // A single clip, not head, is seeked in place without reloading the media.
        if (clipUrls.length == 1 && !headPlaying) {
            if (player != null) {
                seekTargetMs = Math.max(0, absoluteMs);
                seekRequired = true;
                seekDeadline = SystemClock.elapsedRealtime() + FETCH_MS;
                nextSeekAttempt = 0L;
                seekAttempts = 0;
                // A clip that has played to its end is started again so the seek can be issued.
                if (wantsPlayback && !recordingVisible && !player.isPlaying()) player.play();
                checkSeekConfirmation();
            }
            return;
        }
        // Walks the clips to find the one that holds the absolute target. Unknown durations count
        // as 2000 ms for the first 12 clips and 10000 ms after. For example, with
        // [6000,6000,6000], a target of 13000 plays clip 2 at 1000.
        long remaining = absoluteMs;
        for (int i = 0; i < clipDurations.length; i++) {
            long fallback = i < 12 ? 2000L : 10_000L;
            long length = Math.max(1L, clipDurations[i] > 0 ? clipDurations[i] : fallback);
            if (remaining < length || i == clipDurations.length - 1) {
                playClip(i, Math.max(0L, remaining));
                return;
            }
            remaining -= length;
        }
    }

    /**
     * Overall position. In the head it is the player time capped at the head length, in continuous
     * mode it is the base plus player time, and otherwise it is the sum of earlier clip durations
     * plus player time.
     */
    private long playedMs() {
        if (headPlaying) {
            return headPreparing ? 0L
                    : Math.min(headDurationMs,
                    Math.max(0L, player != null ? player.getTime() : 0L));
        }
        if (continuousSource != null) {
            return continuousBaseMs + Math.max(0L, player != null ? player.getTime() : 0L);
        }
        long total = 0L;
        for (int i = 0; i < clipIndex && i < clipDurations.length; i++) {
            total += Math.max(0L, clipDurations[i]);
        }
        return total + (player != null ? Math.max(0L, player.getTime()) : 0L);
    }

    /**
     * Sums the known durations and falls back to the player's length. The result is at least 1 so
     * progress division never divides by zero.
     */
    private long totalDuration() {
        long total = 0L;
        for (long length : clipDurations) total += Math.max(0L, length);
        if (total <= 0L && player != null) total = Math.max(0L, player.getLength());
        return Math.max(1L, total);
    }

    private void updateProgress() {
        if (seeking || seekBar == null || timeText == null) return;
        long played = playedMs();
        long total = totalDuration();
        // 90000 ms played of 600000 ms gives 150 thousandths.
        seekBar.setProgress((int) Math.min(1000L, played * 1000L / total));
        timeText.setText(format(played) + " / " + format(total));
    }

    /**
     * Minutes are not wrapped into hours, so 3725000 ms formats as "62:05".
     */
    private String format(long valueMs) {
        long totalSeconds = Math.max(0L, valueMs / 1000L);
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L);
    }

    private void setPlayingIcon(boolean playing) {
        if (playButton == null) return;

        playButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);
    }

    /**
     * Switches the overlay between filling its parent in landscape and its saved embed rectangle
     * with user-chosen orientation.
     */
    private void setFullscreen(boolean enabled) {
        if (overlay == null || overlay.getLayoutParams() == null) return;

        fullscreen = enabled;
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) overlay.getLayoutParams();

        if (enabled) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.leftMargin = 0;
            params.topMargin = 0;
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            params.width = embedW;
            params.height = embedH;
            params.leftMargin = embedX;
            params.topMargin = embedY;
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        overlay.setLayoutParams(params);
        overlay.requestLayout();
        // The watermark, controls and mask are raised again so the resize does not leave them
        // behind the video.
        if (watermarkView != null) watermarkView.bringToFront();

        View controls = overlay.findViewById(R.id.vlc_controls);
        if (controls != null) controls.bringToFront();
        if (recordMask != null) recordMask.bringToFront();

        if (fullscreenButton != null) {
            fullscreenButton.setImageResource(enabled
                    ? android.R.drawable.ic_menu_revert
                    : android.R.drawable.ic_menu_crop);
        }
    }
    /**
     * Moves the watermark along a slow path. t grows by one every 1.8 s because of integer
     * division, the x ratio stays in 0.18..0.70, the y ratio in 0.16..0.64 with 80 px kept clear
     * at the bottom, and the rotation stays in -20..-12 degrees.
     */
    private void floatWatermark() {
        if (watermarkView == null || overlay == null || watermarkView.getVisibility() != View.VISIBLE) return;
        int maxX = Math.max(1, overlay.getWidth() - watermarkView.getWidth());
        int maxY = Math.max(1, overlay.getHeight() - watermarkView.getHeight() - 80);
        double t = System.currentTimeMillis() / 1800L;
        double xRatio = 0.52 * Math.abs(Math.sin(t / 9.0)) + 0.18;
        double yRatio = 0.48 * Math.abs(Math.cos(t / 11.0)) + 0.16;
        watermarkView.setX((float) (xRatio * maxX));
        watermarkView.setY((float) (yRatio * maxY));
        watermarkView.setRotation((float) (-16.0 - Math.sin(t / 9.0) * 4.0));
        watermarkView.bringToFront();

        View controls = overlay.findViewById(R.id.vlc_controls);
        if (controls != null) controls.bringToFront();

        // The mask is raised last only when it is showing, so it covers the watermark and
        // controls.
        if (recordMask != null && recordMask.getVisibility() == View.VISIBLE) {
            recordMask.bringToFront();
        }
    }

    /**
     * Jumps shorter than 180 s are reported and allowed. Longer ones start an approval request and
     * are refused for now.
     */
    private boolean allowSeek(long from, long to) {
        long distance = Math.abs(to - from);
        if (distance < LARGE_SEEK_MS) {
            emitJs("SEEK", "from=" + (from / 1000L) + ";to=" + (to / 1000L)
                    + ";distance=" + (distance / 1000L));
            return true;
        }
        askLargeSeek(from, to);
        return false;
    }

    private void askLargeSeek(long from, long to) {
        // Only one request can be pending at a time, and nothing is asked without a listener.
        if (disposed || eventListener == null || pendingSeekMs >= 0) return;
        pendingSeekFromMs = from;
        pendingSeekMs = to;
        emitJs("SEEK_REQUEST", "distance=" + (Math.abs(to - from) / 1000L));
        MAIN.postDelayed(() -> {
            // Times out only if the same request is still pending. An answer or a newer request
            // makes this a no-op.
            if (disposed || pendingSeekMs != to) return;
            pendingSeekMs = -1L;
            emitJs("SEEK_PROTECTED", "reason=bridge_timeout");
            Toast.makeText(activity, "播放器响应超时，请稍后重试拖动",
                    Toast.LENGTH_SHORT).show();
        }, SEEK_PROTECTION_MS);
    }

    /**
     * Each event carries a rising sequence number, the position, the duration (0 when only the
     * placeholder total of 1 exists), the rate and the extra text. Listener exceptions are logged
     * and never thrown.
     */
    private void emitJs(String name, String payload) {
        if (disposed || eventListener == null) return;
        try {
            JSONObject json = new JSONObject();
            json.put("sequence", ++eventSequence);
            json.put("positionMs", playedMs());
            long duration = totalDuration();
            json.put("durationMs", duration > 1 ? duration : 0L);
            json.put("playbackRate", rate);
            json.put("extra", payload == null ? "" : payload);
            eventListener.onEvent(name, json.toString(), instanceId);
        } catch (Exception failed) {
            Log.w("ST_PLAYER", "[WARN] 播放事件投递失败", failed);
        }
    }

    /**
     * Warms up to four clips or 120 s ahead within one 45 s batch, skipping when a download is
     * already queued or the continuous source handles fetching. Each clip counts as at least 2000
     * ms, so four 6000 ms clips warm 24000 ms.
     */
    private void prefetchAround(int start) {
        if (continuousSource != null) return;
        if (disposed || start >= clipUrls.length) return;
        long generation = loadGeneration;
        if (!downloads.getQueue().isEmpty()) return;
        downloads.execute(() -> {
            long deadline = SystemClock.elapsedRealtime() + PREFETCH_BATCH_MS;
            int index = start;
            long warmed = 0L;
            while (index < clipUrls.length && index < start + 4 && warmed < WARM_MS
                    && loadActive(generation) && SystemClock.elapsedRealtime() < deadline) {
                if (!prefetch(index, generation, Math.min(deadline, SystemClock.elapsedRealtime() + FETCH_MS))) break;
                warmed += Math.max(2000L, clipDurations[index]); index++;
            }
        });
    }

    /**
     * True while this host is alive and no newer load, failure or detach has bumped the
     * generation.
     */
    private boolean loadActive(long generation) {
        return !disposed && generation == loadGeneration;
    }

    /**
     * Deletes cached clips outside the kept range: from one clip before the current one to four
     * after it, or the continuous window when a source is active. Removing entries while iterating
     * is allowed by ConcurrentHashMap.
     */
    private void pruneCache(int currentIndex) {
        for (Integer index : cache.keySet()) {
            if (index < currentIndex - 1 || (continuousSource != null
                    ? outsideContinuousWindow(index)
                    : index > currentIndex + 4)) {
                File removed = cache.remove(index);
                if (removed != null) removed.delete();
            }
        }
    }

    /**
     * Reflects the current size on disk. A deleted file counts as 0.
     */
    private long cachedBytes() {
        long total = 0L;
        for (File file : cache.values()) total += file.length();
        return total;
    }

    /**
     * Downloads one clip into the cache by the deadline. It returns true at once when the clip is
     * already cached and false on any error, stale generation or budget overflow.
     */
    private boolean prefetch(final int index, final long generation, final long deadline) {
        if (index < 0 || index >= clipUrls.length || !loadActive(generation)) return false;
        if (cache.containsKey(index)) return true;
        File part = new File(cacheDirectory, "segment-" + index + ".part");
        // The watchdog disconnects the active connection at the deadline, which unblocks a read
        // that would otherwise wait for the read timeout.
        ScheduledFuture<?> watchdog = WATCHDOG.schedule(() -> {
            if (loadActive(generation)) {
                HttpURLConnection active = activePrefetch;
                if (active != null) active.disconnect();
            }
        }, Math.max(1L, deadline - SystemClock.elapsedRealtime()), TimeUnit.MILLISECONDS);
        HttpURLConnection connection = null;
        try {
            connection = openFollow(new URL(clipUrls[index]
                    + (clipUrls[index].contains("?") ? "&" : "?") + "warm=1"), generation, deadline);
            long total = -1L;
            try { total = Long.parseLong(connection.getHeaderField("Content-Length")); }
            catch (Exception ignored) {}
            // The size is checked before reading. An unknown length counts as 0 here and is
            // checked again while copying.
            if (total > CACHE_BYTES || cachedBytes() + Math.max(0L, total) > CACHE_BYTES) return false;
            File complete = new File(cacheDirectory, "segment-" + index + ".mp4");
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                int count; long copied = 0L; byte[] buffer = new byte[8192];
                while ((count = in.read(buffer)) >= 0) {
                    // The generation, the deadline and the byte budget are checked after every
                    // chunk.
                    if (!loadActive(generation) || SystemClock.elapsedRealtime() >= deadline) return false;
                    copied += count;
                    if (copied + cachedBytes() > CACHE_BYTES) return false;
                    out.write(buffer, 0, count);
                }
                // An empty body, or one shorter or longer than the announced length, is rejected.
                if (copied <= 0L || (total >= 0 && copied != total)) return false;
                if (!loadActive(generation) || !part.renameTo(complete)) return false;
                cache.put(index, complete);
                // If the load became stale between the rename and the insert, the entry and its
                // file are removed again.
                if (!loadActive(generation)) {
                    cache.remove(index); complete.delete();
                    return false;
                }
                return true;
            }
        } catch (Exception ignored) {
            return false;
        } finally {
            watchdog.cancel(false);
            if (connection != null) connection.disconnect();
            HttpURLConnection current = activePrefetch;
            if (current != null) current.disconnect();
            activePrefetch = null;
            part.delete();
            if (disposed) cacheDirectory.delete();
        }
    }

    /**
     * Follows up to five redirects by hand, so there are six requests at most. Each Location is
     * resolved against the current URL and must be http or https, and each timeout is bounded by
     * the time left: with 5000 ms left both timeouts are 5000, and with 20000 left they are 8000
     * and 15000.
     */
    private HttpURLConnection openFollow(URL url, long generation, long deadline) throws Exception {
        for (int i = 0; i <= 5; i++) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (!loadActive(generation) || remaining <= 0) throw new InterruptedIOException("播放准备已取消或超时");
            HttpURLConnection current = (HttpURLConnection) url.openConnection();
            // Published before the blocking response call, so the watchdog, playClip and detach
            // can abort it.
            activePrefetch = current;
            current.setConnectTimeout((int) Math.max(1, Math.min(8000, remaining)));
            current.setReadTimeout((int) Math.max(1, Math.min(15000, remaining)));
            current.setInstanceFollowRedirects(false);
            current.setRequestProperty("User-Agent", "VLC/3.0.21 LibVLC/3.0.21");
            int status = current.getResponseCode();
            boolean redirect = status == 301 || status == 302 || status == 303
                    || status == 307 || status == 308;
            if (redirect) {
                String location = current.getHeaderField("Location");
                current.disconnect();
                if (location == null || location.isEmpty()) throw new IOException("分片重定向地址缺失");
                URL next = new URL(url, location);
                if (!"https".equals(next.getProtocol()) && !"http".equals(next.getProtocol())) {
                    throw new IOException("分片重定向协议不支持");
                }
                url = next;
                continue;
            }
            if (status != 200) {
                current.disconnect();
                throw new IOException("分片响应异常");
            }
            return current;
        }
        throw new IOException("分片重定向次数超限");
    }

    /**
     * Tears the host down in a fixed order. Stopping new work comes first, then the native player
     * is released, then the view is removed and the cache deleted.
     */
    private void detach() {
        if (headMerger != null) headMerger.cancel();
        if (!originalSecure) {
            activity.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SECURE
            );
        }
        // Set before bumping the generation, so background checks see the host as gone from here
        // on.
        disposed = true;
        closeContinuousSource();
        loadGeneration++;
        downloads.getQueue().clear();
        // Interrupts a running download as well as dropping any queued one.
        downloads.shutdownNow();
        if (recordingObserver != null) {
            try {
                recordingObserver.close();
            } catch (RuntimeException ignored) {
                // 页面销毁阶段不影响隐藏播放器。
            }
            recordingObserver = null;
        }
        HttpURLConnection active = activePrefetch;
        if (active != null) active.disconnect();
        eventListener = null;
        // Stops the ticker before the overlay reference is cleared.
        if (overlay != null) overlay.removeCallbacks(ticker);
        try {
            if (player != null) {
                player.setEventListener(null);
                player.stop();
                player.detachViews();
                player.release();
            }
            if (libVlc != null) libVlc.release();
        } catch (Exception ignored) {}
        player = null;
        libVlc = null;
        if (overlay != null && overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null; videoLayout = null;
        fullscreen = false;
        try { activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER); } catch (Exception ignored) {}
        // Deletes cached clips. Deleting the directory only succeeds once it is empty, and an
        // in-flight prefetch tries again in its finally block.
        for (File file : cache.values()) if (file != null) file.delete();
        cache.clear();
        cacheDirectory.delete();
    }
}
