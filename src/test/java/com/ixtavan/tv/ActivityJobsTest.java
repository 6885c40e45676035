/*
 * Exercises MainActivity's own jobs outside the page: crash logging, remote keys, the back key's
 * close-then-double-press exit, the startup sound, pausing on stop, remote server shutdown,
 * trailer dialogs, voice input and device facts. start builds an activity from an intent, raises
 * the music volume before setup, records the controller and fetches the Android bridge, and
 * tearDown destroys each recorded activity not already destroyed. setUp clears the recorded
 * scripts and resets StartupSound's static fields, so that a sound from an earlier test doesn't
 * carry over.
 */
package com.ixtavan.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.sound.StartupSound;
import com.ixtavan.tv.web.WebBridge;
import core.CrashCatcher;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.MediaPlayer;

/** The activity's own jobs, driven from a launcher start and the page's bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ActivityJobsTest {
    /**
     * Holds every controller, because some tests start a second activity and each one must be
     * destroyed afterwards.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private MainActivity activity;
    private WebBridge bridge;

    @Before
    public void setUp() {
        RecordingWebView.scripts.clear();
        StartupSound.played = false;
        StartupSound.player = null;
    }

    @After
    public void tearDown() {
        // A test may have destroyed an activity itself, so that one is skipped here.
        for (ActivityController<MainActivity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    }

    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent);
        // Robolectric's music stream starts muted, which skips the startup sound.
        c.get().getSystemService(android.media.AudioManager.class).setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 5, 0);
        c.setup();
        started.add(c);
        activity = c.get();
        bridge = (WebBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        return c;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a video on the libVLC stand-in and lets it reach "playing". */
    private MediaPlayer playVideo() {
        // Loads with the vlc backend named; the idle runs the posted steps until the player
        // reports playing, and the libVLC player is returned for isPlaying checks.
        activity.playerManager.load("file:///sdcard/movie.mp4", 0L, Collections.emptyMap(), "vlc");
        idle();
        assertTrue(activity.playerManager.playing);
        return ((app.player.VlcPlayer) activity.playerManager.backend).mediaPlayer;
    }

    private void back(String pageAnswer) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A back press asks the page through evaluateJavascript; the test answers that callback
        // with pageAnswer, true meaning the page handled it, then idles so that any posted
        // follow-up runs.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
        idle();
    }

    @Test
    public void crashIsWrittenChainedAndReadOrClearedByTheBridge() throws Exception {
        start(launcher());
        // setup installs a CrashCatcher holding the application context as the default handler.
        assertSame(activity.getApplication(), ((CrashCatcher) Thread.getDefaultUncaughtExceptionHandler()).context);
        List<Throwable> chained = new ArrayList<>();
        CrashCatcher catcher = new CrashCatcher((t, e) -> chained.add(e), activity.getApplicationContext());
        RuntimeException crash = new RuntimeException("boom-42");
        // The crash is handed on to the chained handler, and its text, including the message,
        // becomes readable through lastCrash until clearCrashLog empties it.
        catcher.uncaughtException(Thread.currentThread(), crash);
        assertEquals(Collections.singletonList(crash), chained);
        assertTrue(bridge.lastCrash().contains("boom-42"));
        bridge.clearCrashLog();
        assertEquals("", bridge.lastCrash());
        // A file that can't be written still hands the crash on.
        assertTrue(new File(activity.getFilesDir(), "last_crash.txt").mkdir());
        catcher.uncaughtException(Thread.currentThread(), crash);
        assertEquals(2, chained.size());
    }

    @Test
    public void remoteKeysGoToThePageDigitsOnlyWhileCaptured() {
        start(launcher());
        int[] keys = {KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_INFO,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_DEL};
        // Without capture, the digit 5 and the delete key reach the page as nothing; only channel
        // up and down, info, menu and play/pause produce onRemoteKey calls.
        for (int k : keys) activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
        // A key-up for a handled key is consumed as well.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_INFO)));
        // With capture on, the digits from both the top row and the keypad arrive as digit with
        // their number, and delete arrives as clear.
        bridge.setKeyCapture(true);
        for (int k : new int[] {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_DEL}) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k)));
        }
        idle();
        assertEquals(List.of("[\"channel_up\",\"\"]", "[\"channel_down\",\"\"]", "[\"info\",\"\"]", "[\"menu\",\"\"]",
                "[\"play_pause\",\"\"]", "[\"digit\",\"7\"]", "[\"digit\",\"3\"]", "[\"clear\",\"\"]"), keyArgs());
    }

    /**
     * 12 is the length of onRemoteKey(, so each entry keeps just the argument list, without the
     * closing );, in brackets.
     */
    private static List<String> keyArgs() {
        List<String> args = new ArrayList<>();
        for (String s : RecordingWebView.calls("onRemoteKey")) {
            args.add("[" + s.substring(s.indexOf("onRemoteKey(") + 12, s.length() - 2) + "]");
        }
        return args;
    }

    @Test
    public void backClosesAnOpenPlayerElseExitsOnADoublePressWithin2500ms() {
        start(launcher());
        playVideo();
        // The page handled the first press, so the player stays; the unhandled second press closes
        // it and tells the page, without exiting.
        back("true");
        assertNotNull(activity.playerManager.backend);
        back("false");
        assertNull(activity.playerManager.backend);
        assertTrue(RecordingWebView.scripts.contains(
                "window.IxtavanNative&&window.IxtavanNative.onPlayerClosed&&window.IxtavanNative.onPlayerClosed();"));
        assertFalse(activity.isFinishing());

        // With nothing open, the first unhandled press only shows the toast.
        back("false");
        assertEquals("Pressione VOLTAR de novo para sair", ShadowToast.getTextOfLatestToast());
        // 2600 ms is past the 2500 ms window, so the next unhandled press counts as a first press
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        back("false");
        assertFalse(activity.isFinishing());
        // A press the page handles does not exit, and the next unhandled press, still inside the
        // window, finishes the activity.
        back("true");
        assertFalse(activity.isFinishing());
        back("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startupSoundPlaysOnceOnALauncherStart() {
        // Registers a 1500 ms length for the startup resource so that Robolectric's media player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.ixtavan.tv/" + R.raw.startup),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        start(launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        android.media.MediaPlayer chime = StartupSound.player;
        assertNotNull(chime);
        // A second launcher start plays nothing new: the static player is the same instance.
        start(launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertSame(chime, StartupSound.player);
    }

    @Test
    public void startupSoundIsSkippedByTheExtraOrThePreference() {
        // The extra skips the sound without touching the stored preference, which still reads true
        // until setStartupSound(false).
        start(launcher().putExtra("com.ixtavan.tv.SKIP_STARTUP_SOUND", true));
        assertTrue(bridge.getStartupSound());
        bridge.setStartupSound(false);
        assertFalse(bridge.getStartupSound());
        // With the preference off, a plain launcher start plays nothing either.
        start(launcher());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(StartupSound.played);
        assertNull(StartupSound.player);
    }

    @Test
    public void stopPausesAPlayingVideoAndStartResumesOnlyThat() {
        ActivityController<MainActivity> c = start(launcher());
        MediaPlayer vlc = playVideo();
        // Stopping pauses the playing video, and starting again resumes it.
        c.pause().stop();
        idle();
        assertFalse(vlc.isPlaying());
        c.start().resume();
        idle();
        assertTrue(vlc.isPlaying());
        // A video the page paused itself is not resumed by stop and start.
        bridge.pause();
        idle();
        c.pause().stop().start().resume();
        idle();
        assertFalse(vlc.isPlaying());
    }

    @Test
    public void destroyStopsTheRemoteServerAndDismissesTheTrailer() {
        ActivityController<MainActivity> c = start(launcher());
        // The socket is taken before destroy, so its closing can be checked after the server
        // stops.
        ServerSocket socket = activity.remote.serverSocket;
        assertTrue(activity.remote.running.get());
        assertTrue(bridge.openTrailer("abcdefghijk"));
        Dialog trailer = ShadowDialog.getLatestDialog();
        c.pause().stop().destroy();
        assertFalse(activity.remote.running.get());
        assertTrue(socket.isClosed());
        assertFalse(trailer.isShowing());
    }

    @Test
    public void trailerOpensInADialogAndItsDismissResumesTheVideo() {
        start(launcher());
        MediaPlayer vlc = playVideo();
        // Text that yields no video id is refused; a watch URL is accepted and pauses the playing
        // video.
        assertFalse(bridge.openTrailer("not a video"));
        assertTrue(bridge.openTrailer("https://www.youtube.com/watch?v=abcdefghijk&t=3"));
        idle();
        assertFalse(vlc.isPlaying());
        Dialog dialog = activity.dialog;
        assertTrue(dialog.isShowing());
        WebView trailer = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The trailer loads the embed URL for the id with autoplay; the t parameter is not carried
        // over.
        assertEquals("https://www.youtube.com/embed/abcdefghijk?autoplay=1", shadowOf(trailer).getLastLoadedUrl());
        // Dismissing clears the dialog field, destroys the trailer WebView and resumes the video.
        dialog.dismiss();
        idle();
        assertNull(activity.dialog);
        assertTrue(shadowOf(trailer).wasDestroyCalled());
        assertTrue(vlc.isPlaying());
    }

    @Test
    public void voiceNeedsTheMicPermissionAndReportsResultsOrErrors() {
        start(launcher());
        // Voice input first asks for the microphone; a denial is reported through onVoiceError.
        bridge.startVoice();
        denyOrGrant(false);
        assertTrue(RecordingWebView.calls("onVoiceError").get(0).contains("microfone negada"));

        // A service answering the recognition intent is registered so that a recognizer can be
        // created on the next start.
        ComponentName service = new ComponentName("test.speech", "test.speech.Service");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        start(launcher()); // Android takes one permission request at a time per activity
        bridge.startVoice();
        denyOrGrant(true);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("novela")));
        shadowOf(activity.speech.recognizer).triggerOnResults(results);
        idle();
        assertEquals(List.of("window.onVoiceResult&&window.onVoiceResult(\"novela\");"), RecordingWebView.calls("onVoiceResult"));
        // A recognizer error is reported as the second onVoiceError call, with a generic message.
        shadowOf(activity.speech.recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals("window.onVoiceError&&window.onVoiceError(\"erro de voz\");", RecordingWebView.calls("onVoiceError").get(1));
    }

    private void denyOrGrant(boolean grant) {
        // The request code comes from the last request, so the result matches it; granting in the
        // application shadow too keeps later permission checks in agreement.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        if (grant) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void pageLoadsShowTheProgressBarAndDeviceFactsReachThePage() {
        start(launcher());
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "file:///android_asset/index.html", null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "file:///android_asset/index.html");
        assertEquals(View.GONE, activity.progressBar.getVisibility());

        android.util.DisplayMetrics m = activity.getResources().getDisplayMetrics();
        // getScreenSize is the pixel size plus the density, and getWidth is the width in
        // density-independent units: pixels divided by density.
        assertEquals(m.widthPixels + "x" + m.heightPixels + "@" + m.density, bridge.getScreenSize());
        assertEquals(m.widthPixels / m.density, bridge.getWidth(), 0.001f);
        String id = bridge.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, bridge.getDeviceId());
        // The device id is non-empty and stable across calls, and the IP is a dotted IPv4 address
        // outside loopback.
        assertTrue(bridge.getIP().matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !bridge.getIP().startsWith("127."));
    }
}
