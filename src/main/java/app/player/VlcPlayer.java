/*
 * Wraps a libVLC media player behind the PlayerEngine interface, mapping load, transport, volume,
 * speed, track and aspect calls onto one MediaPlayer. All instances share a single LibVLC created
 * lazily under a lock, while each one owns its own MediaPlayer, a main-looper Handler and an
 * optional PlayerListener. State and the playing flag reach the listener through notifyState, and
 * a successful track selection pushes a JSON track list built by getTrackList and appendTracks.
 * After release, the released flag makes load, play, pause, seekTo and notifyState return early.
 */
package app.player;

public final class VlcPlayer implements app.player.PlayerEngine {
    private static final String TAG = "SampleAppVlc";

    // Guards creation of the shared LibVLC instance.
    public static final Object lock = new Object();

    /**
     * Process-wide LibVLC, written once under lock and read without it first; volatile makes that
     * unlocked first read see a fully published instance. release() never frees it, because other
     * players may still use it.
     */
    public static volatile org.videolan.libvlc.LibVLC sharedLibVlc;

    public final org.videolan.libvlc.LibVLC libVlc;

    public final org.videolan.libvlc.MediaPlayer mediaPlayer;

    public final android.os.Handler handler;

    /**
     * Set once by release(); volatile so that a call on another thread sees it and stops touching
     * the freed MediaPlayer.
     */
    public volatile boolean released;

    /**
     * Reported to the listener; it starts at 0 and load sets it to 1.
     */
    public int state = 0;

    /**
     * Sent alongside state in notifyState; nothing here sets it to true.
     */
    public boolean playing = false;

    public PlayerListener listener;

    public VlcPlayer(android.content.Context context, org.videolan.libvlc.util.VLCVideoLayout videoLayout) {
        super();
        // The application context is used so that the shared LibVLC is not tied to the caller's
        // context.
        android.content.Context appCtx = context.getApplicationContext();
        org.videolan.libvlc.LibVLC instance = VlcPlayer.sharedLibVlc;
        if (instance == null) {
            synchronized (VlcPlayer.lock) {
                // Reads the field again inside the lock so that two threads racing past the first
                // null check create only one LibVLC.
                instance = VlcPlayer.sharedLibVlc;
                if (instance == null) {
                    java.util.ArrayList<java.lang.String> argsCopy = new java.util.ArrayList<java.lang.String>(java.util.Arrays.asList("--audio-time-stretch", "--network-caching=1500", "--no-drop-late-frames", "--no-skip-frames"));
                    org.videolan.libvlc.LibVLC created = new org.videolan.libvlc.LibVLC(appCtx, argsCopy);
                    VlcPlayer.sharedLibVlc = created;
                    instance = created;
                }
            }
        }

        this.libVlc = instance;
        this.mediaPlayer = new org.videolan.libvlc.MediaPlayer(instance);
        // Bound to the main looper, so posted work runs on the UI thread whatever thread built the
        // player.
        this.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        java.lang.Runnable attachTask = new bridge.DispatchRunnable(13, this);
        this.mediaPlayer.attachViews(videoLayout, null, false, true);
        this.mediaPlayer.setEventListener(new app.input.InputDispatcher(13, this));
        // Posted only after the views and event listener are in place, so the task runs on a later
        // main-loop turn. release() removes it if it has not run yet.
        this.handler.post(attachTask);
    }

    @java.lang.Override
    public String getEngineName() {
        return "vlc";
    }

    @java.lang.Override
    public void load(java.lang.String url, long startPosMs, java.util.Map<java.lang.String, java.lang.String> headers) {
        // A released MediaPlayer must not get new media, so the call is silently ignored.
        if (this.released) {
            return;
        }

        // headers must be non-null; the lookups below use exact, case-sensitive keys such as
        // "User-Agent".
        org.videolan.libvlc.Media media = new org.videolan.libvlc.Media(this.libVlc, android.net.Uri.parse(url));
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=1500");
        media.addOption(":live-caching=1500");
        java.lang.String ua = headers.get("User-Agent");
        if (ua != null) media.addOption(":http-user-agent=" + ua);
        java.lang.String referer = headers.get("Referer");
        if (referer != null) media.addOption(":http-referrer=" + referer);
        java.lang.String cookie = headers.get("Cookie");
        if (cookie != null) media.addOption(":http-cookie=" + cookie);
        // libVLC ignores a setTime before playback starts, so the start position is the media's
        // start-time option, in seconds.
        if (startPosMs > 0L) media.addOption(":start-time=" + startPosMs / 1000.0);

        this.mediaPlayer.setMedia(media);
        // Drops this method's own reference once the media has been handed to the player.
        media.release();

        this.mediaPlayer.play();
        // Set right after play() is requested, then pushed to the listener.
        this.state = 1;
        notifyState();
    }

    @java.lang.Override
    public void play() {
        if (this.released) {
            return;
        }
        try {
            this.mediaPlayer.play();
        } catch (java.lang.Throwable t) {
            android.util.Log.w(TAG, "chamada do VLC falhou", t);
        }
    }

    @java.lang.Override
    public void pause() {
        if (this.released) {
            return;
        }
        try {
            // pause() is only issued while playing, so calling it on a paused or stopped player
            // does nothing.
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        } catch (java.lang.Throwable t) {
            android.util.Log.w(TAG, "chamada do VLC falhou", t);
        }
    }

    @java.lang.Override
    public void seekTo(long pos) {
        if (this.released) {
            return;
        }
        try {
            long len = this.mediaPlayer.getLength();
            long target;
            // Lengths of 1500 ms or less, including libVLC's negative "unknown", skip the end
            // margin. Above that, lastSafe is always positive, so coerceIn never gets an empty
            // range.
            if (len > 1500L) {
                // Keep the target a margin of 500..3000 ms before the end of the media.
                long margin = kotlin.ranges.RangesKt.coerceAtLeast(len / 50, 500L);
                long lastSafe = len - kotlin.ranges.RangesKt.coerceAtMost(margin, 3000L);
                target = kotlin.ranges.RangesKt.coerceIn(pos, 0L, lastSafe);
            } else {
                target = kotlin.ranges.RangesKt.coerceAtLeast(pos, 0L);
            }
            this.mediaPlayer.setTime(target);
        } catch (java.lang.Throwable t) {
            android.util.Log.w(TAG, "chamada do VLC falhou", t);
        }
    }

    @java.lang.Override
    public void setRepeatMode(java.lang.String mode) {
    }

    @java.lang.Override
    public void setVolume(float volume) {
        // libVLC volume is a 0..100 integer: 0.5 becomes 50, 1.7 is clamped to 100, and 0.333
        // truncates to 33.
        int vol = (int) (kotlin.ranges.RangesKt.coerceIn(volume, 0.0f, 1.0f) * 100);
        this.mediaPlayer.setVolume(vol);
    }

    @java.lang.Override
    public void setPlaybackSpeed(float speed) {
        // Example: 10 becomes 4.0 and 0.1 becomes 0.25.
        float s = kotlin.ranges.RangesKt.coerceIn(speed, 0.25f, 4.0f);
        this.mediaPlayer.setRate(s);
    }

    @java.lang.Override
    public boolean selectTrack(java.lang.String type, int id, int groupIndex) {
        java.util.Locale locale = java.util.Locale.ROOT;
        // Locale.ROOT keeps the matching independent of the device language; under a Turkish
        // locale, for example, "AUDIO" would lowercase to a dotless form and miss "audio".
        java.lang.String typeCase = type.toLowerCase(locale);
        boolean changed;
        switch (typeCase) {
            case "audio": {
                // changed is false when libVLC rejects the id; groupIndex plays no part in the
                // selection.
                changed = this.mediaPlayer.setAudioTrack(id);
                break;
            }
            case "subtitle":
            case "text":
            case "sub": {
                changed = this.mediaPlayer.setSpuTrack(id);
                break;
            }
            case "video": {
                changed = this.mediaPlayer.setVideoTrack(id);
                break;
            }
            default: {
                changed = false;
                break;
            }
        }
        // An unknown type or a rejected id returns false without notifying the listener.
        if (!changed) {
            return false;
        }
        // Read once into a local, so a concurrent setListener or release cannot null it between
        // the check and the call.
        PlayerListener l = this.listener;
        if (l != null) {
            l.onTracksJson(getTrackList());
        }
        return true;
    }

    @java.lang.Override
    public void setSubtitleStyle(float fontSize, int color, int background) {
    }

    @java.lang.Override
    public void setResizeMode(java.lang.String mode) {
        java.util.Locale locale = java.util.Locale.ROOT;
        // Every branch assigns str before use.
        java.lang.String str = "16:9";
        // Unknown modes reset VLC to the default aspect ratio.
        switch (mode.toLowerCase(locale)) {
            case "fill":
            case "crop": {
                str = "16:9";
                break;
            }
            case "stretch": {
                str = "16:9";
                break;
            }
            case "zoom": {
                str = "16:9";
                break;
            }
            case "4:3": {
                str = "4:3";
                break;
            }
            case "1:1": {
                str = "1:1";
                break;
            }
            default: {
                str = null;
                break;
            }
        }
        // A null ratio comes from the default branch.
        this.mediaPlayer.setAspectRatio(str);
    }

    @java.lang.Override
    public long getDuration() {
        // A negative length from libVLC, which means the length is unknown, is reported as 0.
        return kotlin.ranges.RangesKt.coerceAtLeast(this.mediaPlayer.getLength(), 0L);
    }

    @java.lang.Override
    public long getPosition() {
        return kotlin.ranges.RangesKt.coerceAtLeast(this.mediaPlayer.getTime(), 0L);
    }

    @java.lang.Override
    public int getState() {
        return this.state;
    }

    @java.lang.Override
    public java.lang.String getVideoSize() {
        org.videolan.libvlc.interfaces.IMedia.VideoTrack vt = this.mediaPlayer.getCurrentVideoTrack();
        // Formatted as width then height, e.g. "1920x1080"; it is empty when there is no current
        // video track.
        return vt == null ? "" : vt.width + "x" + vt.height;
    }

    @java.lang.Override
    public float getVolume() {
        // Inverse of setVolume's scaling: a libVLC volume of 33 reads back as 0.33.
        return this.mediaPlayer.getVolume() / 100.0f;
    }

    // Returns the id of the selected track of the given type as a string.
    @java.lang.Override
    public java.lang.String getSelectedTrackLanguage(java.lang.String type) {
        java.util.Locale locale = java.util.Locale.ROOT;
        java.lang.String typeCase = type.toLowerCase(locale);
        int trackId;
        switch (typeCase) {
            case "text":
            case "subtitle": {
                trackId = this.mediaPlayer.getSpuTrack();
                break;
            }
            case "video": {
                trackId = this.mediaPlayer.getVideoTrack();
                break;
            }
            case "audio": {
                trackId = this.mediaPlayer.getAudioTrack();
                break;
            }
            default: {
                return "";
            }
        }
        return java.lang.String.valueOf(trackId);
    }

    @java.lang.Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @java.lang.Override
    public void release() {
        if (this.released) {
            return;
        }
        // Set before the teardown so that the guarded methods stop using the player even while the
        // steps below run.
        this.released = true;
        this.handler.removeCallbacksAndMessages(null);
        // Cleared so that notifyState and selectTrack make no further callbacks.
        this.listener = null;
        // Each teardown step has its own try, so a failing stop() or detachViews() still lets the
        // MediaPlayer be released.
        try {
            this.mediaPlayer.stop();
        } catch (java.lang.Throwable ignored) {
        }
        try {
            this.mediaPlayer.detachViews();
        } catch (java.lang.Throwable ignored) {
        }
        try {
            this.mediaPlayer.release();
        } catch (java.lang.Throwable ignored) {
        }
    }

    public final void notifyState() {
        if (this.released) {
            return;
        }
        PlayerListener l = this.listener;
        if (l != null) {
            l.onStateChanged(this.state, this.playing);
        }
    }

    public static final void appendTracks(org.json.JSONArray arr, org.videolan.libvlc.MediaPlayer.TrackDescription[] tracks, java.lang.String type, int selectedId) {
        // A null track array, as libVLC can return when no tracks exist, adds nothing.
        if (tracks == null) return;
        try {
            for (org.videolan.libvlc.MediaPlayer.TrackDescription td : tracks) {
                // Entries with negative ids are not real tracks and are left out of the list.
                if (td.id < 0) continue;
                org.json.JSONObject o = new org.json.JSONObject();
                o.put("type", type);
                o.put("id", td.id);
                // libVLC tracks carry no group or language here, so groupIndex is always 0 and
                // language and codec are empty strings.
                o.put("groupIndex", 0);
                o.put("label", td.name);
                o.put("language", "");
                o.put("codec", "");
                o.put("selected", td.id == selectedId);
                arr.put(o);
            }
        } catch (org.json.JSONException e) {
            // The "throw" lets the compiler see the block end, although sneakyThrow itself already
            // throws the JSONException unchanged.
            throw sneakyThrow(e);
        }
    }

    public final java.lang.String getTrackList() {
        org.json.JSONArray arr = new org.json.JSONArray();
        org.videolan.libvlc.MediaPlayer mp = this.mediaPlayer;
        // Audio tracks come first, then subtitles typed "text"; video tracks are not listed.
        appendTracks(arr, mp.getAudioTracks(), "audio", mp.getAudioTrack());
        appendTracks(arr, mp.getSpuTracks(), "text", mp.getSpuTrack());
        java.lang.String string = arr.toString();
        return string;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
