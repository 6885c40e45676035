/*
 * Drives the player through the page's bridge the way a page would: bridge methods run on a
 * separate thread while the test pumps the main looper, and results are read back from the window
 * calls that RecordingWebView records. Before each test a fresh launcher activity is built, and
 * its bridge and player manager are taken; after each test the activity is destroyed. The helpers
 * work as one loop: call or run issues a bridge call, idle and until advance the paused looper
 * clock, and args and last parse the page calls. The tests cover VLC and Exo playback, seek
 * limits, URL policy, tracks, view layout, PiP and the mapping from VLC events to page states.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

import app.input.InputDispatcher;

import com.ixtavan.tv.MainActivity;
import com.ixtavan.tv.RecordingWebView;
import com.ixtavan.tv.web.WebBridge;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import kotlin.Unit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

import panel.XtreamPanel;

/** The player as the page drives it: bridge calls on a bridge thread, events back as page calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PlayerBridgeTest {
    /**
     * The movie URL the VLC tests open; when the domain policy refuses it, onPlayerError echoes it
     * back as its third argument.
     */
    static final String MOVIE = "http://127.0.0.1:9/movie/u/p/1.mp4";
    static final long HOUR = 3_600_000L; // the stand-in's length of a movie

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebBridge bridge;
    IxtavanPlayer player;

    @Before
    public void start() {
        // scripts is static, so it is cleared before the activity starts; otherwise args and last
        // would see page calls left over from an earlier test.
        RecordingWebView.scripts.clear();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The bridge is the object registered on the WebView under the name Android, the same one
        // the page's scripts call.
        bridge = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        player = activity.playerManager;
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    /** Calls the bridge from a bridge thread, as WebView does, while the main looper runs. */
    <T> T call(Callable<T> c) throws Exception {
        AtomicReference<Object> out = new AtomicReference<>();
        // The call runs off the main thread, as a WebView bridge call does; a bridge method that
        // hands work to the main thread can only finish because the loop below keeps idling the
        // main looper.
        Thread t = new Thread(() -> {
            try { out.set(c.call()); } catch (Throwable e) { out.set(e); }
        }, "JavaBridge");
        t.start();
        // Polls for up to 10 s of wall time: each pass runs the main looper's due tasks and sleeps
        // 5 ms, and the loop ends as soon as the bridge thread finishes.
        for (long end = System.currentTimeMillis() + 10_000; t.isAlive() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("bridge call timed out", t.isAlive());
        // One more idle after the thread ends runs whatever the call posted just before returning,
        // such as the page calls that args reads next.
        shadowOf(Looper.getMainLooper()).idle();
        // A thrown error is rethrown on the test thread inside an AssertionError, so the failure
        // carries the bridge's own exception as its cause.
        if (out.get() instanceof Throwable) throw new AssertionError(out.get());
        @SuppressWarnings("unchecked") T r = (T) out.get();
        return r;
    }

    void run(Runnable r) throws Exception {
        call(() -> { r.run(); return null; });
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The arguments of every page call to window.NAME, as "a,b". */
    static List<String> args(String name) {
        // Each recorded script reads window.NAME&&window.NAME(args); so the text from just after
        // the first parenthesis up to the closing ); is the argument list:
        // window.onPlayerState&&window.onPlayerState(2,true); gives 2,true.
        return RecordingWebView.calls(name).stream()
                .map(s -> s.substring(s.indexOf('(') + 1, s.length() - 2)).toList();
    }

    static JSONArray last(String name) throws Exception {
        List<String> all = args(name);
        assertFalse("no " + name, all.isEmpty());
        // Bracketing the newest argument list makes it a JSON array, so 3,false reads as [3,false]
        // and string arguments keep their JSON quoting.
        return new JSONArray("[" + all.get(all.size() - 1) + "]");
    }

    void startVlc(String url) throws Exception {
        // setPlayer comes first so that initPlayer builds a VLC backend; the header JSON becomes
        // the player's header map, later checked as User-Agent to tv.
        run(() -> bridge.setPlayer("vlc"));
        run(() -> bridge.initPlayer(url, 0L, "{\"User-Agent\":\"tv\"}"));
    }

    @Test
    public void vlcStatesTimeAndTracksReachThePageUntilDestroy() throws Exception {
        startVlc(MOVIE);
        assertTrue(player.backend instanceof VlcPlayer);
        assertEquals(View.VISIBLE, player.getVlcView().getVisibility());
        assertEquals(View.GONE, player.getExoView().getVisibility());
        // A state arrives as a number and a playing flag: 1,false is buffering and 2,true is
        // playing, as the event map in the last test shows.
        List<String> states = args("onPlayerState");
        assertEquals("1,false", states.get(0));
        assertEquals("2,true", states.get(states.size() - 1));
        assertTrue(call(bridge::isPlaying));
        assertEquals(2, (int) call(bridge::getSate));
        assertEquals(Map.of("User-Agent", "tv"), player.getHeaders());
        assertEquals("1920x1080", call(bridge::getVideoResolution));

        // The first argument of onPlayerTracks is itself a JSON string holding the track array, so
        // it is parsed a second time; the audio track comes first and is selected, and the text
        // track is second.
        JSONArray tracks = new JSONArray(last("onPlayerTracks").getString(0));
        assertEquals("audio", tracks.getJSONObject(0).getString("type"));
        assertTrue(tracks.getJSONObject(0).getBoolean("selected"));
        assertEquals("text", tracks.getJSONObject(1).getString("type"));
        assertEquals(tracks.toString(), new JSONArray(call(bridge::getTracks)).toString());

        // After one second of clock, the newest tick is the position and then the duration: 1000
        // ms into the hour.
        idle(1000);
        assertEquals("1000," + HOUR, args("onPlayerTime").get(args("onPlayerTime").size() - 1));
        // A custom duration replaces the real one, both in ticks and in getVideoDuration, until
        // disableCustomDuration brings the hour back.
        run(() -> bridge.enableCustomDuration(5000L));
        idle(1000);
        assertEquals(5000L, last("onPlayerTime").getLong(1));
        assertEquals(5000L, (long) call(bridge::getVideoDuration));
        run(bridge::disableCustomDuration);
        assertEquals(HOUR, (long) call(bridge::getVideoDuration));

        run(bridge::pause);
        assertEquals("3,false", last("onPlayerState").join(","));
        assertFalse(call(bridge::isPlaying));
        run(bridge::play);
        assertEquals("2,true", last("onPlayerState").join(","));

        // destroyPlayer drops the backend and the URL and hides the VLC view; the tick count
        // staying the same over 3 s shows that the time ticker stopped too.
        run(bridge::destroyPlayer);
        assertNull(player.backend);
        assertNull(player.currentUrl);
        assertEquals(View.GONE, player.getVlcView().getVisibility());
        int ticks = args("onPlayerTime").size();
        idle(3000);
        assertEquals(ticks, args("onPlayerTime").size());
        assertEquals(0, (int) call(bridge::getSate));

        // The VLC choice outlives destroyPlayer: a new initPlayer with a 60 s start and an empty
        // header string builds another VLC backend, already at 60 000 ms.
        run(() -> bridge.initPlayer(MOVIE, 60_000L, ""));
        assertEquals(60_000L, ((VlcPlayer) player.backend).getPosition());
    }

    @Test
    public void vlcTrackSelectionAndTextTrackOff() throws Exception {
        startVlc(MOVIE);
        // Tracks are chosen by type and id; selecting text id 2 marks the second listed track as
        // selected, both in getTracks and in a fresh onPlayerTracks push.
        assertTrue(call(() -> bridge.selectTrack("text", 2, 0)));
        assertEquals("2", call(() -> bridge.getSelectedTrack("text")));
        JSONArray tracks = new JSONArray(call(bridge::getTracks));
        assertTrue(tracks.getJSONObject(1).getBoolean("selected"));
        assertEquals(tracks.toString(), new JSONArray(last("onPlayerTracks").getString(0)).toString());
        // An id the media does not have returns false and leaves the audio selection at id 1.
        assertFalse(call(() -> bridge.selectTrack("audio", 7, 0)));
        assertEquals("1", call(() -> bridge.getSelectedTrack("audio")));

        assertTrue(call(bridge::disableTextTrack));
        assertEquals("-1", call(() -> bridge.getSelectedTrack("text")));
        assertFalse(new JSONArray(call(bridge::getTracks)).getJSONObject(1).getBoolean("selected"));
    }

    @Test
    public void seeksStopShortOfTheEndAndTheEndIsReported() throws Exception {
        startVlc(MOVIE);
        VlcPlayer vlc = (VlcPlayer) player.backend;
        // custom duration 10 s: its step is 500 ms
        run(() -> bridge.enableCustomDuration(10_000L));
        // Seeking past the 10 s end stops one step short: 10 000 minus 500 gives 9 500.
        run(() -> bridge.seekTo(20_000L));
        assertEquals(9_500L, vlc.getPosition());
        // A negative target leaves the position where it was instead of moving it to 0.
        run(() -> bridge.seekTo(-1L));
        assertEquals(9_500L, vlc.getPosition());
        run(bridge::disableCustomDuration);
        // one hour: the step is capped at 3 s; the fraction is capped at 1
        run(() -> bridge.seekToVlc(2f));
        assertEquals(HOUR - 3_000L, vlc.getPosition());
        idle(3_000);
        assertEquals("4,false", last("onPlayerState").join(","));
        assertEquals(4, (int) call(bridge::getSate));
    }

    @Test
    public void initPlayerRefusesABlockedUrlAndDropsBadHeaders() throws Exception {
        // The allowed domain is set through a static method, so the finally block puts it back
        // even if the call fails; while it is example.com, the loopback movie is refused.
        app.epg.NetworkPolicy.setAllowedDomain("example.com");
        try {
            run(() -> bridge.initPlayer(MOVIE, 0L, ""));
        } finally {
            app.epg.NetworkPolicy.setAllowedDomain("");
        }
        assertNull(player.backend);
        assertEquals(0, last("onPlayerError").getInt(0));
        assertEquals(MOVIE, last("onPlayerError").getString(2));
        // Header JSON that fails to parse is dropped without refusing playback: the URL still
        // loads, with an empty header map.
        run(() -> bridge.initPlayer(MOVIE, 0L, "{bad"));
        assertEquals(MOVIE, player.currentUrl);
        assertTrue(player.getHeaders().isEmpty());
    }

    @Test
    public void aMediaVlcCannotOpenReportsAnErrorAndState5() throws Exception {
        run(() -> bridge.setPlayer("vlc"));
        activity.runOnUiThread(() -> player.load("no scheme", 0L, Map.of(), null));
        idle(0);
        // The error carries code 1, the backend name and VLC's message; the quotes are stripped so
        // the strings compare as plain text.
        assertEquals("1,VLC,falha ao abrir o fluxo", last("onPlayerError").join(",").replace("\"", ""));
        assertEquals("5,false", last("onPlayerState").join(","));
        assertEquals(5, (int) call(bridge::getSate));
    }

    /** Runs the clock in 100 ms steps, up to 30 s, until the page's last call of window.NAME passes. */
    static void until(String name, Predicate<JSONArray> done) throws Exception {
        // Stops once the page has received the call and the predicate accepts its newest
        // arguments, or after 300 steps of 100 ms (30 s of clock); the 5 ms real sleep gives
        // threads outside the looper, such as ExoPlayer's playback thread, time to progress.
        for (int i = 0; i < 300 && (args(name).isEmpty() || !done.test(last(name))); i++) {
            idle(100);
            Thread.sleep(5);
        }
    }

    static void untilState(String state) throws Exception {
        // Compares the whole array text, so the state 2,true must match [2,true] exactly; the
        // assertion after the wait makes a timeout fail with the last state actually received.
        until("onPlayerState", a -> a.toString().equals("[" + state + "]"));
        assertEquals(state, last("onPlayerState").join(","));
    }

    @Test
    public void exoPlaysAPanelStreamTakesTheSettersAndSetPlayerReloadsAtThePosition() throws Exception {
        XtreamPanel panel = XtreamPanel.start(0, Path.of("stubs/panel/panel-data.txt"));
        try {
            run(() -> bridge.xtream.login(panel.baseUrl(), panel.username, panel.password));
            run(() -> bridge.playXtream("vod", "201", "mp4", 7_000L));
            ExoPlayerEngine exo = (ExoPlayerEngine) player.backend;
            assertEquals(View.VISIBLE, player.getExoView().getVisibility());
            untilState("2,true");
            assertEquals(5_400_000L, (long) call(bridge::getVideoDuration)); // the panel's 5400 s
            until("onPlayerTime", a -> a.optLong(0) > 7_000L);
            assertTrue(last("onPlayerTime").getLong(0) > 7_000L);
            assertEquals("audio/raw", new JSONArray(last("onPlayerTracks").getString(0)).getJSONObject(0).getString("codec"));

            // Speed is given in percent, so 150 becomes 1.5; the other setters apply volume 0.5,
            // the zoom aspect (Exo resize mode 4) and repeat-all.
            run(() -> bridge.setSpeed(150L));
            run(() -> bridge.setVolumeOfThePlayer(0.5f));
            run(() -> bridge.setAspectRatio("zoom"));
            run(() -> bridge.setRepeatMode("all"));
            assertEquals(1.5f, exo.player.getPlaybackParameters().speed, 0f);
            assertEquals(0.5f, call(bridge::getVolumeOfThePlayer), 0f);
            assertEquals(4, player.getExoView().getResizeMode());
            assertEquals(Player.REPEAT_MODE_ALL, exo.player.getRepeatMode());

            run(bridge::pause);
            // at ends as a position that two reads, 100 ms of clock apart, agree on.
            long at;
            do { // the playback thread's last position may still be on its way
                at = exo.player.getCurrentPosition();
                idle(100);
                Thread.sleep(50);
            } while (at != exo.player.getCurrentPosition());
            // Switching to VLC releases Exo and opens the same stream on VLC at the paused
            // position.
            run(() -> bridge.setPlayer("vlc"));
            VlcPlayer vlc = (VlcPlayer) player.backend;
            assertTrue(exo.released);
            assertEquals(at, vlc.getPosition());
            idle(2_000);
            // The name is matched regardless of case: VLC is already the backend, so nothing
            // reloads and the same instance stays.
            run(() -> bridge.setPlayer("VLC"));
            assertSame(vlc, player.backend);
            // Switching back releases VLC and starts Exo at VLC's last position, which after the
            // two seconds is at plus 2 000.
            run(() -> bridge.setPlayer("exo"));
            assertTrue(vlc.released);
            assertTrue(player.backend instanceof ExoPlayerEngine);
            assertEquals(at + 2_000L, player.getStartPosition()); // Exo's own position runs ahead at once

            run(() -> bridge.playXtream("vod", "999", "mp4", 0L)); // not in the panel: 404
            untilState("5,false");
        } finally {
            panel.stop();
        }
    }

    @Test
    public void setPlayerPositionsPutsTheVideoInABoxAboveThePage() throws Exception {
        startVlc(MOVIE);
        // The layout check reads width x height + left + top, so the first argument, 100, becomes
        // the top margin and the second, 200, the left margin.
        run(() -> bridge.setPlayerPositions(100, 200, 640, 360, 0, 0));
        FrameLayout root = player.getRoot();
        // Both the Exo view and the overlay move into the box and above the WebView in child
        // order, so they draw over the page; destroyPlayer later undoes both.
        for (View v : List.of(player.getExoView(), player.getOverlay())) {
            assertTrue(root.indexOfChild(v) > root.indexOfChild(activity.webView));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            assertEquals("640x360+200+100", lp.width + "x" + lp.height + "+" + lp.leftMargin + "+" + lp.topMargin);
        }
        run(bridge::destroyPlayer);
        assertFalse(player.embedded);
        for (View v : List.of(player.getExoView(), player.getOverlay())) {
            assertTrue(root.indexOfChild(v) < root.indexOfChild(activity.webView));
            assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);
        }
    }

    @Test
    public void pipIsACornerBoxAndATapRestoresAndExits() throws Exception {
        startVlc(MOVIE);
        FrameLayout root = player.getRoot();
        int w = root.getWidth(), h = root.getHeight();
        assertTrue(w > 0 && h > 0);
        // PiP takes a third of each side, placed at the bottom-right corner: on a 1920x1080 root
        // that is 640x360 at left 1280, top 720.
        run(() -> bridge.setPipPlayer(true));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) player.getOverlay().getLayoutParams();
        assertEquals((w / 3) + "x" + (h / 3) + "+" + (w - w / 3) + "+" + (h - h / 3),
                lp.width + "x" + lp.height + "+" + lp.leftMargin + "+" + lp.topMargin);
        assertTrue(player.embedded);

        int[] exits = {0};
        // applyPip takes a Kotlin function, so the exit callback returns Unit; a tap on the
        // overlay calls it once, restores full size, removes the listener and keeps the VLC
        // backend.
        player.applyPip(true, () -> { exits[0]++; return Unit.INSTANCE; });
        assertTrue(player.getOverlay().performClick());
        assertEquals(1, exits[0]);
        assertFalse(player.embedded);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, player.getOverlay().getLayoutParams().width);
        assertFalse(player.getOverlay().hasOnClickListeners());
        assertTrue(player.backend instanceof VlcPlayer);
    }

    @Test
    public void vlcEventsMapToPageStates() throws Exception {
        startVlc(MOVIE);
        InputDispatcher events = new InputDispatcher(13, player.backend);
        int[][] map = {{MediaPlayer.Event.Paused, 3}, {MediaPlayer.Event.Buffering, 1}, {MediaPlayer.Event.Playing, 2},
            {MediaPlayer.Event.Stopped, 0}, {MediaPlayer.Event.EndReached, 4}, {MediaPlayer.Event.EncounteredError, 5}};
        for (int[] m : map) {
            // Each event type is wrapped in an anonymous Event and handed to onEvent; the playing
            // flag must be true only for Playing.
            events.onEvent(new MediaPlayer.Event(m[0]) {});
            assertEquals(m[1] + "," + (m[0] == MediaPlayer.Event.Playing), last("onPlayerState").join(","));
        }
        // Clearing the record first lets the track-change event be checked on its own: it pushes
        // the tracks once and sends no state.
        RecordingWebView.scripts.clear();
        events.onEvent(new MediaPlayer.Event(MediaPlayer.Event.ESSelected) {});
        assertEquals(1, args("onPlayerTracks").size());
        assertTrue(args("onPlayerState").isEmpty());
    }
}
