/*
 * Stand-in for VLC's Android library (org.videolan.libvlc). A player is a renderer, which is not
 * rebuilt here: this one keeps the media, the rate, the time given by setTime and a playing
 * state. play and pause raise Playing and Paused on the player's own event thread, as libVLC
 * does; whoever acts as the renderer (the start example, the tests) raises EndReached,
 * EncounteredError and LengthChanged with raise().
 */
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int EndReached = 3;
        public static final int EncounteredError = 4;
        public static final int LengthChanged = 5;

        public final int type;

        public Event(int type) { this.type = type; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "vlc-events");
        t.setDaemon(true);
        return t;
    });
    private volatile EventListener listener;
    private volatile Media media;
    private volatile boolean playing;
    private volatile boolean released;
    private volatile float rate = 1f;
    private volatile long time;
    private volatile long length;

    public MediaPlayer(LibVLC libVlc) {}

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles,
                            boolean textureView) {}

    public void detachViews() {}

    public void setEventListener(EventListener listener) { this.listener = listener; }

    /** A new media starts at time 0 with an unknown length. */
    public void setMedia(Media media) {
        this.media = media;
        time = 0L;
        length = 0L;
    }

    public Media getMedia() { return media; }

    public void play() {
        if (media == null) return;
        playing = true;
        raise(Event.Playing);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        raise(Event.Paused);
    }

    public void stop() { playing = false; }

    public boolean isPlaying() { return playing; }

    public void setRate(float rate) { this.rate = rate; }

    public float getRate() { return rate; }

    public void setTime(long time) { this.time = time; }

    public long getTime() { return time; }

    /** The renderer's side: the length it found in the media. */
    public void setLength(long length) { this.length = length; }

    public long getLength() { return length; }

    /** Delivers an event on the event thread to the listener set at this moment. */
    public void raise(int type) {
        if (type == Event.EndReached || type == Event.EncounteredError) playing = false;
        EventListener target = listener;
        if (target != null && !released) events.execute(() -> target.onEvent(new Event(type)));
    }

    public boolean isReleased() { return released; }

    public void release() {
        released = true;
        playing = false;
        events.shutdown();
    }
}
