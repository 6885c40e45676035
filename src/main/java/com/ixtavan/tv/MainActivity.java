package com.ixtavan.tv;

import remote.AcceptTask;
import remote.RemoteServer;

import voice.SpeechInput;

import app.web.tasks.ChromeClient;
import app.web.tasks.PageClient;
import app.web.tasks.WebEngine;

import windowinsets.BarsControllerApi26;
import windowinsets.BarsControllerApi30;
import windowinsets.BarsControllerLegacy;
import windowinsets.KeyboardController;

import handlers.ResultHandler;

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

import androidx.activity.C_2;
import androidx.activity.k_2;
import androidx.activity.m_2;
import androidx.fragment.app.n_2;
import androidx.lifecycle.t_2;
import androidx.media3.ui.PlayerView;

import app.bridge.ActivityCallbacks;
import app.bridge.PlayerErrorForwarder;
import app.bridge.WebEventForwarder;

import app.epg.XtreamSession;

import app.player.PlayerManager;

import com.ixtavan.tv.web.WebBridge;

import compat.BaseActivity;
import compat.ContextReadyListener;

import core.HostBridge;

import functions.NoArgFunction;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.LinkedHashMap;

import org.videolan.libvlc.util.VLCVideoLayout;

import ranges.IntInterval;

import result.LifecycleContainer;
import result.ResultLauncher;
import result.ResultObserver;

import runtime.ObjectHolder;

import sound.StartupSound;

import state.StateSaver;

import support.SortKeys;

import util.CommonUtils;

public final class MainActivity extends BaseActivity {

    public static final int DEFAULT_VALUE = 0;

    // ---- Références UI ----
    public FrameLayout rootLayout;
    public WebView webView;
    public ProgressBar progressBar;

    // ---- Composants ----
    public PlayerManager playerManager;
    public WebEngine webEngine;
    public SpeechInput speech;
    public RemoteServer remote;

    // ---- État ----
    /** Autorise la transmission des chiffres et de l'effacement au JS. */
    public boolean keysEnabled = false;
    public Dialog dialog;
    public boolean soundPending;
    /** Vrai si la vidéo a été mise en pause en quittant l'avant-plan ; reprise dans onStart. */
    public boolean pausedOnStop;

    public NoArgFunction primaryAction;
    public NoArgFunction secondaryAction;
    public final Handler mainHandler;
    public final k_2 deferredTask;
    public final ResultLauncher resultLauncher;

    public MainActivity() {
        e.b.f("androidx:appcompat", new StateSaver(this));
        g(new ContextReadyListener(this));
        mainHandler = new Handler(Looper.getMainLooper());
        deferredTask = new k_2(10, this);

        // Enregistrement du lanceur de résultat d'activité (doit précéder l'état STARTED).
        n_2 contract = new n_2(2);
        ResultHandler callback = new ResultHandler(12, this);
        m_2 registry = this.j;
        String key = "activity_rq#" + i_3.getAndIncrement();
        t_2 lifecycle = this.b;
        if (lifecycle.c.compareTo(androidx.lifecycle.m_2.STARTED) >= 0) {
            String message = "LifecycleOwner " + this + " is attempting to register while current state is " + lifecycle.c
                    + ". LifecycleOwners must call register before they are STARTED.";
            throw new IllegalStateException(message);
        }
        registry.d(key);
        LinkedHashMap containers = registry.c;
        LifecycleContainer container = (LifecycleContainer) containers.get(key);
        if (container == null) {
            container = new LifecycleContainer(lifecycle);
        }
        ResultObserver observer = new ResultObserver(registry, key, callback, contract);
        container.lifecycle.a(observer);
        container.observers.add(observer);
        containers.put(key, container);
        resultLauncher = new ResultLauncher(registry, key, contract);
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
            remoteKey = keysEnabled;
        } else {
            remoteKey = false;
        }
        if (remoteKey) {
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
                        sendRemoteKey("digit", String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_0));
                        return true;
                    }
                    if (downCode >= KeyEvent.KEYCODE_NUMPAD_0 && downCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                        sendRemoteKey("digit", String.valueOf(event.getKeyCode() - KeyEvent.KEYCODE_NUMPAD_0));
                        return true;
                    }
                    if (downCode != KeyEvent.KEYCODE_DEL) {
                        return true;
                    }
                    key = "clear";
                } else {
                    key = "play_pause";
                }
                sendRemoteKey(key, "");
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Transmet une touche au JS via window.onRemoteKey(key, value). */
    public final void sendRemoteKey(String key, String value) {
        webEngine.callJs("onRemoteKey", key, value);
    }

    // -----------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Garde l'écran allumé — empêche la veille Android pendant la lecture TV.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        CommonUtils.prepareWindow(getWindow());

        // -------------------------------------------------------------------
        // 1. Layout
        // -------------------------------------------------------------------
        setContentView(R.layout.activity_main);
        rootLayout  = findViewById(R.id.root_layout);
        webView     = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress_bar);
        PlayerView playerView = findViewById(R.id.player_view);
        VLCVideoLayout vlcVideoLayout = findViewById(2131427768);
        FrameLayout vodOverlay = findViewById(2131427767);

        // -------------------------------------------------------------------
        // 2. Barres système
        // -------------------------------------------------------------------
        configureSystemBars();

        // -------------------------------------------------------------------
        // 3. Instanciation des composants
        // -------------------------------------------------------------------
        HostBridge host = new HostBridge(this);
        remote = new RemoteServer(this, host);

        playerManager = new PlayerManager(this, rootLayout, playerView, vlcVideoLayout, vodOverlay, webView);
        speech = new SpeechInput(this, new WebEventForwarder(this, 1));
        XtreamSession session = new XtreamSession(this);

        webEngine = new WebEngine(this, webView, host, playerManager, speech, session, remote);

        // Câble les listeners du lecteur vers l'activité.
        playerManager.stateListener = new WebEventForwarder(this, 2);
        playerManager.progressListener = new WebEventForwarder(this, 3);
        playerManager.errorListener = new PlayerErrorForwarder(this);
        playerManager.jsonListener = new ActivityCallbacks(this, 1);

        webEngine.eventListener = new ActivityCallbacks(this, 2);

        remote.keyListener = new WebEventForwarder(this, 0);
        remote.textListener = new ActivityCallbacks(this, 0);

        // Démarre le serveur de télécommande sur le premier port libre de la plage.
        if (!remote.running.get()) {
            ObjectHolder holder = new ObjectHolder();
            IntInterval ports = RemoteServer.PORTS;
            int port = ports.first;
            int last = ports.last;
            found: {
                if (port <= last) {
                    while (true) {
                        try {
                            ServerSocket socket = new ServerSocket();
                            socket.setReuseAddress(true);
                            socket.bind(new InetSocketAddress(port));
                            holder.value = socket;
                            break found;
                        } catch (Exception ex) {
                            holder.value = null;
                            if (port != last) {
                                port++;
                                continue;
                            }
                            break;
                        }
                    }
                }
                port = 0;
            }
            Object bound = holder.value;
            if (bound == null) {
                Log.w("StreamixRemote", "no free port for the remote server");
            } else {
                remote.serverSocket = (ServerSocket) bound;
                remote.port = port;
                remote.running.set(true);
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
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setUserAgentString(settings.getUserAgentString() + " Streamix/1.7.1");
        engineView.setBackgroundColor(0);
        engineView.setVerticalScrollBarEnabled(false);
        engineView.setHorizontalScrollBarEnabled(false);
        engineView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        engineView.addJavascriptInterface((WebBridge) webEngine.bridge.getValue(), "Android");
        engineView.addJavascriptInterface((WebBridge) webEngine.bridge.getValue(), "Ixtavan");
        engineView.setWebChromeClient(new ChromeClient());
        engineView.setWebViewClient(new PageClient(webEngine));
        webEngine.loadUrl("file:///android_asset/index.html");

        // -------------------------------------------------------------------
        // 5. Back press
        // -------------------------------------------------------------------
        ((C_2) this.s.getValue()).a(this, new androidx.fragment.app.k_2(this));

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
        if (!StartupSound.played && savedInstanceState == null
                && (launchIntent == null || !launchIntent.getBooleanExtra("com.ixtavan.tv.SKIP_STARTUP_SOUND", false))
                && "android.intent.action.MAIN".equals(launchIntent != null ? launchIntent.getAction() : null)
                && (launchIntent.hasCategory("android.intent.category.LAUNCHER")
                        || launchIntent.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))) {
            if (!getSharedPreferences("ixtavan_startup", 0).getBoolean("enabled", true)) {
                Log.i("StreamixSound", "startup sound disabled");
            } else {
                AudioManager am = null;
                Object systemService = getSystemService("audio");
                if (systemService instanceof AudioManager) {
                    am = (AudioManager) systemService;
                }
                if (am != null) {
                    if (am.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0) {
                        Log.i("StreamixSound", "startup sound skipped: muted");
                    } else if (am.isMusicActive()) {
                        Log.i("StreamixSound", "startup sound skipped: other audio active");
                    } else {
                        StartupSound.played = true;
                        getWindow().getDecorView().postDelayed(new androidx.core.app.a_2(this, 1), 220L);
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------
    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleDeepLink(intent);
    }

    /** Revenir au premier plan reprend la vidéo si c'est nous qui l'avions mise en pause. */
    @Override
    public final void onStart() {
        super.onStart();
        if (pausedOnStop) {
            pausedOnStop = false;
            playerManager.resume();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Hors changement de configuration : met en pause la vidéo en cours de lecture.
        if (!isChangingConfigurations() && playerManager.source != null && playerManager.playing) {
            pausedOnStop = true;
            playerManager.pause();
        }
    }

    @Override
    public final void onDestroy() {
        Dialog current = dialog;
        if (current != null) {
            current.dismiss();
        }
        dialog = null;

        // Libère le lecteur du son de démarrage.
        MediaPlayer soundPlayer = StartupSound.player;
        if (soundPlayer != null) {
            StartupSound.player = null;
            try {
                soundPlayer.stop();
            } catch (Throwable t) {
                CommonUtils.failure(t);
            }
            try {
                soundPlayer.release();
            } catch (Throwable t) {
                CommonUtils.failure(t);
            }
        }

        // Arrête le serveur de télécommande.
        RemoteServer server = remote;
        server.running.set(false);
        try {
            ServerSocket socket = server.serverSocket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable t) {
            CommonUtils.failure(t);
        }
        server.serverSocket = null;
        server.executor.shutdownNow();

        playerManager.release();
        webView.destroy();
        super.onDestroy();
    }

    /** Transmet à la WebView les liens profonds au schéma "ixtavan". */
    public final void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null || !"ixtavan".equals(data.getScheme())) return;
        webEngine.loadUrl(data.toString());
    }

    /** Masque les barres système avec le contrôleur adapté à la version d'Android. */
    public final void configureSystemBars() {
        CommonUtils.prepareWindow(getWindow());
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        KeyboardController keyboard = new KeyboardController(decorView);
        int sdk = Build.VERSION.SDK_INT;
        SortKeys bars;
        if (sdk >= 30) {
            bars = new BarsControllerApi30(window, keyboard);
        } else if (sdk >= 26) {
            bars = new BarsControllerApi26(window, keyboard);
        } else {
            bars = new BarsControllerLegacy(window, keyboard);
        }
        bars.hideBars();
        bars.enableSwipeReveal();
    }
}
