/*
 * Drives a playing host through the static calls a page makes and checks the resulting events,
 * player state and views. play shows one served clip at left 10, top 20, size 320 by 180 and waits
 * for PLAY. view finds views by id, icon reads the resource id the play button's drawable came
 * from, and secure reads FLAG_SECURE off the window. The tests cover direct streams, appending to
 * a list, seeks approved by the page, pause and resume, rate, fullscreen, the secure flag, screen
 * recording, the watermark and hide.
 */
package top.calnono.shuati;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;

/** The calls a JS page makes on a playing player. */
public class PlayerControlsTest extends PlayerTestBase {
    void play(String durations, boolean secure, String watermark) throws Exception {
        VlcPlayerHost.showBound(activity, serve("/a.mp4", clip("a", false)), null, 0, 10, 20, 320, 180,
                durations, watermark, "m1", secure, listener);
        untilEvent("PLAY");
    }

    <T extends View> T view(int id) { return activity.findViewById(id); }

    /**
     * getCreatedFromResId gives the drawable resource, so the play and pause icons can be told
     * apart.
     */
    int icon() { return shadowOf(((ImageButton) view(R.id.vlc_play)).getDrawable()).getCreatedFromResId(); }

    boolean secure() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test public void networkStreamIsPlayedDirectly() throws Exception {
        // A blank clip list with a stream address plays that address unchanged.
        VlcPlayerHost.showBound(activity, " ", "http://127.0.0.1:1/live/stream", 0, 0, 0, 320, 180, "",
                "", "m1", false, listener);
        untilEvent("PLAY");
        assertEquals("http://127.0.0.1:1/live/stream", player().getMedia().getUri().toString());
        // As the renderer, the test sets a 90 s length and raises LengthChanged; the host answers
        // with DURATION carrying durationMs 90000.
        player().setLength(90_000L);
        player().raise(MediaPlayer.Event.LengthChanged);
        untilEvent("DURATION");
        assertTrue(events.get(events.size() - 1)[1].contains("\"durationMs\":90000"));

        events.clear();
        // An m3u8 address given in place of a clip is also played unchanged.
        show("http://127.0.0.1:1/vod/index.m3u8", "");
        untilEvent("PLAY");
        assertEquals("http://127.0.0.1:1/vod/index.m3u8", player().getMedia().getUri().toString());
    }

    @Test public void appendPlaylistResumesWaitingPlayerAndEndsCompletedList() throws Exception {
        String a = serve("/a.mp4", clip("a", false)), b = serve("/b.mp4", clip("b", false));
        // Head-bound mode with an empty key and an incomplete one-clip list.
        VlcPlayerHost.showHeadBound(activity, a, null, 0, 0, 0, 320, 180, "2000", "", "m1", false,
                listener, "", false);
        untilEvent("PLAY");
        finish();
        untilEvent("WAITING");
        // The whole list is resent with a and b and is still incomplete; the waiting player goes
        // on to the second cached segment.
        VlcPlayerHost.appendPlaylist("m1", a + "\n" + b, "2000,2000", false);
        untilPlaying("segment-1.mp4");
        finish();
        until("waiting again", () -> count("WAITING") == 2);
        // Marking complete a one-clip list, shorter than the two clips already played, raises no
        // ENDED; only the full two-clip list marked complete does.
        VlcPlayerHost.appendPlaylist("m1", a, "2000", true);
        idle(100);
        assertEquals(0, count("ENDED"));
        VlcPlayerHost.appendPlaylist("m1", a + "\n" + b, "2000,2000", true);
        untilEvent("ENDED");
    }

    @Test public void seekSmallJumpsLargeAsksTheBridge() throws Exception {
        // With a 600 s clip, bar progress 100 maps to 60 s and 500 to 300 s.
        play("600000", false, "");
        SeekBar bar = view(R.id.vlc_seek);
        drag(bar, 100);
        // A 60 s move is done at once and only reported as SEEK.
        assertEquals("from=0;to=60;distance=60", extra("SEEK"));
        until("jump", () -> player().getTime() == 60_000L);

        drag(bar, 500);
        // A 240 s move waits: SEEK_REQUEST asks the page, and resolveSeek with true lets the jump
        // happen.
        assertEquals("distance=240", extra("SEEK_REQUEST"));
        VlcPlayerHost.resolveSeek("m1", true);
        until("allowed jump", () -> player().getTime() == 300_000L);
        assertEquals("from=60;to=300;distance=240", extra("SEEK"));

        drag(bar, 0);
        // Refused with a wait of 5, the host raises SEEK_PROTECTED with the 300 s distance, shows
        // a toast naming 5 seconds, and stays at 300 s.
        VlcPlayerHost.resolveSeekWithWait("m1", false, 5);
        untilEvent("SEEK_PROTECTED");
        assertEquals("distance=300", extra("SEEK_PROTECTED"));
        assertEquals("操作较快，请 5 秒后再大幅拖动", ShadowToast.getTextOfLatestToast());
        assertEquals(300_000L, player().getTime());

        drag(bar, 0);
        // If the page never answers, SEEK_PROTECTED comes with bridge_timeout within 3 s of looper
        // time, and the time does not change.
        idle(3_000);
        assertEquals("reason=bridge_timeout", extra("SEEK_PROTECTED"));
        assertEquals(300_000L, player().getTime());
    }

    @Test public void seekBackAfterTheClipEndedPlaysFromThere() throws Exception {
        play("100000", false, "");
        // The time is set to the end of the 100 s clip, so finish raises EndReached at 100 s and
        // the host reports ENDED.
        player().setTime(100_000L);
        finish();
        untilEvent("ENDED");
        // Progress 200 maps to 20 s; after ENDED the host loads segment-0.mp4 again and plays from
        // 20 s, with no ERROR.
        drag(view(R.id.vlc_seek), 200);
        assertEquals("from=100;to=20;distance=80", extra("SEEK"));
        untilPlaying("segment-0.mp4");
        assertEquals(20_000L, player().getTime());
        assertEquals(0, count("ERROR"));
    }

    /**
     * Calls the bar's own listener in the order a touch gives (start, move, stop), then runs the
     * looper for 50 ms so the host acts on it.
     */
    static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        drag.onStopTrackingTouch(bar);
        idle(50);
    }

    @Test public void pauseAndResume() throws Exception {
        play("2000", false, "");
        // The play button toggles: the first click pauses and shows the play icon, the second
        // plays and shows the pause icon.
        view(R.id.vlc_play).performClick();
        untilEvent("PAUSE");
        assertFalse(player().isPlaying());
        assertEquals(android.R.drawable.ic_media_play, icon());
        view(R.id.vlc_play).performClick();
        assertTrue(player().isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, icon());

        // A pause from the page also shows the record mask; resumePlayback hides it and brings a
        // new PLAY.
        VlcPlayerHost.pausePlayback();
        until("paused", () -> count("PAUSE") == 2);
        assertEquals(View.VISIBLE, view(R.id.vlc_record_mask).getVisibility());
        long plays = count("PLAY");
        VlcPlayerHost.resumePlayback();
        until("resumed", () -> player().isPlaying() && count("PLAY") > plays);
        assertEquals(View.GONE, view(R.id.vlc_record_mask).getVisibility());
        assertEquals(android.R.drawable.ic_media_pause, icon());
    }

    @Test public void rateIsClamped() throws Exception {
        play("2000", false, "");
        // A rate of 3 is above the limit, so the player gets 2.
        VlcPlayerHost.setRate(3f);
        idle(10);
        assertEquals(2f, player().getRate(), 0f);
    }

    @Test public void fullscreenFillsTheScreenAndReturnsToItsSlot() throws Exception {
        play("2000", false, "");
        View overlay = (View) view(R.id.vlc_video).getParent();
        // Fullscreen gives the overlay MATCH_PARENT width and asks for sensor landscape.
        view(R.id.vlc_fullscreen).performClick();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Returns true only when fullscreen was on; the overlay then gets back 320x180 at 10,20
        // and orientation USER, so the second call returns false.
        assertTrue(VlcPlayerHost.exitFullscreenIfNeeded());
        idle(10);
        params = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        assertEquals(320, params.width);
        assertEquals(180, params.height);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        assertFalse(VlcPlayerHost.exitFullscreenIfNeeded());
    }

    @Test public void secureWindowAndScreenRecording() throws Exception {
        play("2000", true, "");
        assertTrue(secure());
        // setSecure changes FLAG_SECURE once the looper has run.
        VlcPlayerHost.setSecure(false);
        idle(10);
        assertFalse(secure());
        VlcPlayerHost.setSecure(true);
        idle(10);
        assertTrue(secure());

        // A visible recording pauses the player and shows the mask, and resumePlayback is refused
        // with a toast until recording stops.
        recording(true);
        untilEvent("RECORDING_START");
        assertTrue(VlcPlayerHost.isRecordingVisible());
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, view(R.id.vlc_record_mask).getVisibility());
        VlcPlayerHost.resumePlayback();
        idle(10);
        assertEquals("请先停止录屏", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
        recording(false);
        untilEvent("RECORDING_STOP");
        assertFalse(VlcPlayerHost.isRecordingVisible());
        // After recording stops, tapping the mask does not play by itself but raises
        // RESUME_REQUEST for the page.
        view(R.id.vlc_record_mask).performClick();
        untilEvent("RESUME_REQUEST");
    }

    @Test public void secureFlagTheWindowHadStays() throws Exception {
        // A FLAG_SECURE the window had before the player appeared is still set after
        // setSecure(false) and hide.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        play("2000", false, "");
        VlcPlayerHost.setSecure(false);
        idle(10);
        VlcPlayerHost.hide();
        assertTrue(secure());
    }

    /** Reports a recording as the system does, to the callback that the observer registered. */
    static void recording(boolean visible) throws Exception {
        // The singleton and its mCallbackNotifier field are reached by reflection, by name.
        Object callbacks = ReflectionHelpers.callStaticMethod(Class.forName("android.view.ScreenRecordingCallbacks"),
                "getInstance");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(callbacks, "mCallbackNotifier"),
                "onScreenRecordingStateChanged", ClassParameter.from(boolean.class, visible));
    }

    @Test public void watermarkFloatsAndEmptyOneIsHidden() throws Exception {
        // After 3 s the watermark still shows its text, is rotated between -20 and -12 degrees,
        // and has moved off x 0.
        play("2000", false, "user-42");
        TextView mark = view(R.id.vlc_watermark);
        assertEquals("user-42", mark.getText().toString());
        idle(3_000);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertTrue(mark.getRotation() <= -12f && mark.getRotation() >= -20f);
        assertNotEquals(0f, mark.getX());

        events.clear();
        // An empty watermark text leaves the view GONE.
        play("2000", false, "");
        assertEquals(View.GONE, view(R.id.vlc_watermark).getVisibility());
    }

    @Test public void hideRemovesOverlayAndRestoresTheWindow() throws Exception {
        play("2000", true, "");
        view(R.id.vlc_fullscreen).performClick();
        MediaPlayer player = player();
        // hide releases the player and removes the views. It clears the secure flag the player
        // set, returns orientation from fullscreen to USER and leaves no vlc- files in the cache.
        VlcPlayerHost.hide();
        assertNull(view(R.id.vlc_video));
        assertTrue(player.isReleased());
        assertFalse(secure());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
        File[] left = activity.getCacheDir().listFiles((dir, name) -> name.startsWith("vlc-"));
        assertEquals(0, left.length);
    }
}
