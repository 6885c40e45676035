/*
 * Single full-screen activity that hosts a WebView UI next to a video player, speech input and a
 * socket-based remote-control server. onCreate builds these parts in dependency order, finds a
 * free port and starts the server's accept thread, then configures the WebView and loads the
 * bundled start page. Remote-control keys and player or server events reach page scripts through
 * WebEngine. onStop and onStart pause and resume playback through the pausedOnStop flag, and
 * onDestroy tears down the dialog, the startup sound, the server, the player and the WebView.
 */
package com.ixtavan.tv;

import remote.AcceptTask;
import remote.RemoteServer;

import app.speech.SpeechInput;

import app.web.tasks.ChromeClient;
import app.web.tasks.PageClient;
import app.web.tasks.WebEngine;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.input.InputDispatcher;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import bridge.DispatchRunnable;
import androidx.activity.result.contract.ActivityResultContracts;
import app.bridge.BackPressCallback;
import androidx.media3.ui.PlayerView;

import app.bridge.ActivityCallbacks;
import app.bridge.PlayerErrorForwarder;
import app.bridge.WebEventForwarder;
import app.bridge.WebViewDismissListener;

import app.epg.XtreamSession;

import app.player.IxtavanPlayer;

import com.ixtavan.tv.web.WebBridge;

import androidx.activity.ComponentActivity;

import app.device.DeviceInfo;

import kotlin.jvm.functions.Function0;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;

import org.videolan.libvlc.util.VLCVideoLayout;

import kotlin.ranges.IntRange;

import kotlin.ResultKt;

import kotlin.jvm.internal.Ref;

import app.sound.StartupSound;


import support.SortKeys;


public final class MainActivity extends ComponentActivity {

    // ---- Références UI ----
    public FrameLayout rootLayout;
    /**
     * This WebView is destroyed in onDestroy. The same view is passed to WebEngine, which
     * configures it through its own webView reference.
     */
    public WebView webView;
    public ProgressBar progressBar;

    // ---- Composants ----
    public IxtavanPlayer playerManager;
    /**
     * All outgoing events to page scripts go through this engine, including remote-control keys
     * from sendRemoteKey.
     */
    public WebEngine webEngine;
    public SpeechInput speech;
    /**
     * onCreate gives this server its bound socket and port, and onDestroy closes the socket and
     * shuts down its executor.
     */
    public RemoteServer remote;

    // ---- État ----
    /** Autorise la transmission des chiffres et de l'effacement au JS. */
    public boolean keysEnabled = false;
    /**
     * Holds at most one trailer dialog. playTrailer dismisses the previous one before storing a
     * new one, and onDestroy dismisses whatever is left.
     */
    public Dialog dialog;
    public boolean exitPending;
    /** Vrai si la vidéo a été mise en pause en quittant l'avant-plan ; reprise dans onStart. */
    public boolean pausedOnStop;

    public Function0 primaryController;
    public Function0 secondaryController;
    /**
     * Bound to the main looper, so any work posted to it runs on the UI thread.
     */
    public final Handler mainHandler;
    public final DispatchRunnable resetExit;
    /**
     * Requests a single runtime permission, and the granted flag is delivered to the
     * InputDispatcher created with code 12.
     */
    public final ActivityResultLauncher<String> resultLauncher;

    public MainActivity() {
        mainHandler = new Handler(Looper.getMainLooper());
        resetExit = new DispatchRunnable(10, this);

        // Enregistrement du lanceur de résultat d'activité (doit précéder l'état STARTED).
        resultLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new InputDispatcher(12, this));
    }

    // -----------------------------------------------------------------------
    // Touches de télécommande
    // -----------------------------------------------------------------------
    //
    // Chaîne +/-, info, menu et lecture/pause sont toujours consommées et
    // envoyées au JS via onRemoteKey. Les chiffres (clavier et pavé numérique)
    // et l'effacement ne le sont que si keysEnabled. Toutes les autres touches
    // suivent le chemin normal (super).
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Splits keys into three groups. Channel, info, menu and play keys are always consumed.
        // Digits and delete are consumed only while keysEnabled is set. All other keys go to the
        // superclass.
        int keyCode = event.getKeyCode();
        boolean remoteKey;
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP
                || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN
                || keyCode == KeyEvent.KEYCODE_INFO
                || keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            remoteKey = true;
        } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
                || keyCode == KeyEvent.KEYCODE_DEL) {
            // While keysEnabled is false, digits and delete fall through to the normal dispatch
            // path.
            remoteKey = keysEnabled;
        } else {
            remoteKey = false;
        }
        // Consumed keys return true for both press and release, so the release never reaches super
        // even though only the press is sent to scripts.
        if (remoteKey) {
            // Android also sends auto-repeat events as ACTION_DOWN, so holding a key sends it to
            // scripts again on each repeat.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int downCode = event.getKeyCode();
                String key;
                if (downCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                    key = "channel_up";
                } else if (downCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                    key = "channel_down";
                } else if (downCode == KeyEvent.KEYCODE_INFO) {
                    key = "info";
                } else if (downCode == KeyEvent.KEYCODE_MENU) {
                    key = "menu";
                } else if (downCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && downCode != KeyEvent.KEYCODE_HEADSETHOOK) {
                    if (downCode >= KeyEvent.KEYCODE_0 && downCode <= KeyEvent.KEYCODE_9) {
                        // The digit value is its offset from KEYCODE_0, so KEYCODE_7 sends
                        // ("digit", "7").
                        sendRemoteKey("digit", String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_0));
                        return true;
                    }
                    if (downCode >= KeyEvent.KEYCODE_NUMPAD_0 && downCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                        // Keypad digits use the same offset from KEYCODE_NUMPAD_0 and produce the
                        // same "digit" messages as the top-row keys.
                        sendRemoteKey("digit", String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0));
                        return true;
                    }
                    if (downCode != KeyEvent.KEYCODE_DEL) {
                        return true;
                    }
                    // Delete is the only key left at this point, and it is sent as "clear".
                    key = "clear";
                } else {
                    // The media play/pause key and the headset hook both map to "play_pause".
                    key = "play_pause";
                }
                // Named keys are sent with an empty value; only digits carry one.
                sendRemoteKey(key, "");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Transmet une touche au JS via window.onRemoteKey(key, value). */
    public final void sendRemoteKey(String key, String value) {
        webEngine.dispatch("onRemoteKey", key, value);
    }

    // -----------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Garde l'écran allumé — empêche la veille Android pendant la lecture TV.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Lets content draw behind the system bars; configureSystemBars sets the same flag again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // -------------------------------------------------------------------
        // 1. Layout
        // -------------------------------------------------------------------
        setContentView(R.layout.activity_main);
        rootLayout  = findViewById(R.id.root_layout);
        webView     = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        PlayerView playerView = findViewById(R.id.player_view);
        // The VLC surface and the overlay are found by numeric resource ids instead of R
        // constants.
        VLCVideoLayout vlcVideoLayout = findViewById(2131427768);
        FrameLayout vodOverlay = findViewById(2131427767);

        // -------------------------------------------------------------------
        // 2. Barres système
        // -------------------------------------------------------------------
        configureSystemBars();

        // -------------------------------------------------------------------
        // 3. Instanciation des composants
        // -------------------------------------------------------------------
        DeviceInfo host = new DeviceInfo(this);
        // The server and the device info must exist before WebEngine, whose constructor receives
        // both.
        remote = new RemoteServer(this, host);

        // The player receives the root layout, both video surfaces, the overlay and the WebView.
        playerManager = new IxtavanPlayer(this, rootLayout, playerView, vlcVideoLayout, vodOverlay, webView);
        speech = new SpeechInput(this, new WebEventForwarder(this, 1));
        XtreamSession session = new XtreamSession(this);

        // Created last because it takes the player, speech input, session and remote server that
        // were built above.
        webEngine = new WebEngine(this, webView, host, playerManager, speech, session, remote);

        // Câble les listeners du lecteur vers l'activité.
        playerManager.stateListener = new WebEventForwarder(this, 2);
        // Player and server events are routed back through forwarders that hold this activity,
        // each picked by its integer code.
        playerManager.progressListener = new WebEventForwarder(this, 3);
        playerManager.errorListener = new PlayerErrorForwarder(this);
        playerManager.jsonListener = new ActivityCallbacks(this, 1);

        webEngine.eventListener = new ActivityCallbacks(this, 2);

        remote.keyListener = new WebEventForwarder(this, 0);
        remote.textListener = new ActivityCallbacks(this, 0);

        // Démarre le serveur de télécommande sur le premier port libre de la plage.
        if (!remote.running.get()) {
            // The holder keeps the socket that was bound last in the loop below, and it is also
            // passed to the accept task.
            Ref.ObjectRef holder = new Ref.ObjectRef();
            IntRange ports = RemoteServer.PORTS;
            int port = ports.getFirst();
            int last = ports.getLast();
            // A successful bind leaves this labelled block early, which keeps the bound port.
            // Falling out of the block, including when the range is empty, sets port to 0.
            found: {
                if (port <= last) {
                    while (true) {
                        try {
                            ServerSocket socket = new ServerSocket();
                            holder.element = socket;
                            // Address reuse must be set before bind, so a port that is still in
                            // TIME_WAIT can be bound again.
                            socket.setReuseAddress(true);
                            // Binds on all local addresses. A port that is in use throws, and the
                            // code moves to the next port.
                            socket.bind(new InetSocketAddress(port));
                            break found;
                        } catch (Exception ex) {
                            // A socket that failed to bind is closed before the next port is tried.
                            if (holder.element != null) {
                                try {
                                    ((ServerSocket) holder.element).close();
                                } catch (Exception ignored) {
                                }
                            }
                            holder.element = null;
                            // Ports are tried in order until the last one. With a range of three
                            // ports, at most three binds are attempted.
                            if (port != last) {
                                port++;
                                continue;
                            }
                            break;
                        }
                    }
                }
                // Reached only when no port could be bound, and the holder is then null.
                port = 0;
            }
            Object bound = holder.element;
            // Without a bound socket the server stays flagged not running, and the app continues
            // without remote control.
            if (bound == null) {
                Log.w("StreamixRemote", "no free port for the remote server");
            } else {
                // The socket, the port and the running flag are all set before the accept thread
                // starts, so the thread sees them at startup.
                remote.serverSocket = (ServerSocket) bound;
                remote.port = port;
                remote.running.set(true);
                // Daemon thread: it does not keep the JVM from exiting.
                Thread thread = new Thread(new AcceptTask(remote, 0, holder));
                thread.setDaemon(true);
                thread.setName("streamix-remote");
                thread.start();
            }
        }

        // -------------------------------------------------------------------
        // 4. Configuration WebView
        // -------------------------------------------------------------------
        webEngine.startUrl = "file:///android_asset/index.html";
        WebView engineView = webEngine.webView;
        WebSettings settings = engineView.getSettings();
        // Scripts, DOM storage and the database are enabled for the bundled page. File and content
        // access is allowed, but file URLs cannot reach other files or other origins.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Lets media start without a tap, since navigation is done with a remote control.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Appends the app's marker to the default user-agent string instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " Streamix/1.7.1");
        // Color 0 is fully transparent, so whatever the layout draws behind the WebView stays
        // visible.
        engineView.setBackgroundColor(0);
        engineView.setVerticalScrollBarEnabled(false);
        engineView.setHorizontalScrollBarEnabled(false);
        engineView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The same bridge object is exposed under two global names, so page scripts can call it
        // through either one.
        engineView.addJavascriptInterface((WebBridge) webEngine.bridge.getValue(), "Android");
        engineView.addJavascriptInterface((WebBridge) webEngine.bridge.getValue(), "Ixtavan");
        engineView.setWebChromeClient(new ChromeClient());
        engineView.setWebViewClient(new PageClient(webEngine));
        // Loads the bundled start page. A deep link from the launch intent is handled right after
        // and issues its own load.
        webEngine.loadUrl("file:///android_asset/index.html");

        // -------------------------------------------------------------------
        // 5. Back press
        // -------------------------------------------------------------------
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

        // -------------------------------------------------------------------
        // 6. Deep-link au démarrage
        // -------------------------------------------------------------------
        handleDeepLink(getIntent());

        // -------------------------------------------------------------------
        // 7. Son de démarrage
        // -------------------------------------------------------------------
        // Joué une seule fois par processus, uniquement au vrai lancement
        // (MAIN + LAUNCHER/LEANBACK_LAUNCHER, sans état sauvegardé), sauf si
        // l'intent demande de le sauter, s'il est désactivé dans les
        // préférences, si le volume média est nul ou si un autre audio joue.
        Intent launchIntent = getIntent();
        // Any saved state, such as after recreation, skips the sound. A null intent fails the MAIN
        // check, so hasCategory is only reached with a non-null intent.
        if (!StartupSound.played && savedInstanceState == null
                && (launchIntent == null || !launchIntent.getBooleanExtra("com.ixtavan.tv.SKIP_STARTUP_SOUND", false))
                && "android.intent.action.MAIN".equals(launchIntent != null ? launchIntent.getAction() : null)
                && (launchIntent.hasCategory("android.intent.category.LAUNCHER")
                        || launchIntent.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))) {
            // The preference defaults to true, so the sound plays unless it was turned off
            // explicitly.
            if (!getSharedPreferences("ixtavan_startup", 0).getBoolean("enabled", true)) {
                Log.i("StreamixSound", "startup sound disabled");
            } else {
                AudioManager am = null;
                Object systemService = getSystemService("audio");
                // If the audio service is not available, the sound is skipped without a log entry.
                if (systemService instanceof AudioManager) {
                    am = (AudioManager) systemService;
                }
                if (am != null) {
                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                        Log.i("StreamixSound", "startup sound skipped: muted");
                    } else if (am.isMusicActive()) {
                        Log.i("StreamixSound", "startup sound skipped: other audio active");
                    } else {
                        // Set before the delayed post, so a later onCreate in the same process
                        // cannot schedule the sound a second time.
                        StartupSound.played = true;
                        // Posted to the decor view with a 220 ms delay; the lambda keeps a
                        // reference to this activity until it runs.
                        getWindow().getDecorView().postDelayed(() -> StartupSound.play(this, "startup"), 220L);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent calls return the new intent, not the
        // launch intent.
        setIntent(intent);
        handleDeepLink(intent);
    }

    /** Revenir au premier plan reprend la vidéo si c'est nous qui l'avions mise en pause. */
    @Override
    public final void onStart() {
        super.onStart();
        // The flag is cleared before resuming, so playback resumes only once per stop.
        if (pausedOnStop) {
            pausedOnStop = false;
            playerManager.play();
        }
    }

    @Override
    public final void onStop() {
        // Pauses only when a URL is loaded and playing. This way onStart never starts a video that
        // the user had already paused.
        super.onStop();
        // Hors changement de configuration : met en pause la vidéo en cours de lecture.
        if (!isChangingConfigurations() && playerManager.currentUrl != null && playerManager.playing) {
            // Skipped during configuration changes, because the activity is recreated rather than
            // sent to the background.
            pausedOnStop = true;
            playerManager.pause();
        }
    }

    @Override
    public final void onDestroy() {
        // The dialog is dismissed while the player is still open; the player is only closed
        // further down.
        Dialog current = dialog;
        if (current != null) {
            current.dismiss();
        }
        dialog = null;

        // Libère le lecteur du son de démarrage.
        MediaPlayer soundPlayer = StartupSound.player;
        if (soundPlayer != null) {
            // The shared reference is cleared first. stop and release then run on the local copy,
            // and any exception they throw is wrapped in a discarded failure.
            StartupSound.player = null;
            try {
                soundPlayer.stop();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            try {
                soundPlayer.release();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        }

        // Arrête le serveur de télécommande.
        RemoteServer server = remote;
        // The flag is cleared before the socket is closed. Closing a ServerSocket makes a blocked
        // accept throw a SocketException.
        server.running.set(false);
        try {
            ServerSocket socket = server.serverSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        server.serverSocket = null;
        // shutdownNow interrupts tasks that are running and drops tasks that are queued.
        server.executor.shutdownNow();

        // The player is closed and the WebView destroyed before super.onDestroy runs.
        playerManager.close();
        webView.destroy();
        super.onDestroy();
    }

    /** Transmet à la WebView les liens profonds au schéma "ixtavan". */
    public final void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        // A missing intent, missing data or any other scheme is ignored. A matching URI is loaded
        // as its full string.
        if (data == null || !"ixtavan".equals(data.getScheme())) return;
        webEngine.loadUrl(data.toString());
    }

    /** Masque les barres système avec le contrôleur adapté à la version d'Android. */
    public final void configureSystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, decorView);
        // Hides both status and navigation bars. With this behavior, a swipe shows them for a
        // short time before they hide again.
        bars.hide(WindowInsetsCompat.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** Ouvre la bande-annonce YouTube {@code id} dans un dialogue plein écran ; la vidéo en cours reprend à la fermeture. */
    public final void playTrailer(String id) {
        // Records whether playback was running before pausing. The dismiss listener receives this
        // flag along with the trailer view.
        boolean resume = playerManager.playing;
        if (resume) {
            playerManager.pause();
        }
        Dialog old = dialog;
        // Only one trailer dialog can exist, so an open one is dismissed before the new one
        // replaces it.
        if (old != null) {
            old.dismiss();
        }
        WebView trailerView = new WebView(this);
        WebSettings trailerSettings = trailerView.getSettings();
        trailerSettings.setJavaScriptEnabled(true);
        trailerSettings.setDomStorageEnabled(true);
        trailerSettings.setMediaPlaybackRequiresUserGesture(false);
        // A plain WebViewClient loads followed links inside this view instead of passing them to
        // another app.
        trailerView.setWebViewClient(new android.webkit.WebViewClient());
        trailerView.setWebChromeClient(new ChromeClient());
        trailerView.setBackgroundColor(0xFF000000);
        // The autoplay parameter and the no-gesture setting above let the trailer start without a
        // tap.
        trailerView.loadUrl("https://www.youtube.com/embed/" + id + "?autoplay=1");
        // The full-screen theme without a title bar makes the trailer cover the whole screen.
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setContentView(trailerView);
        d.setOnDismissListener(new WebViewDismissListener(this, resume, trailerView));
        // The dialog is stored so that onDestroy and the next trailer can dismiss it.
        dialog = d;
        d.show();
    }
}
