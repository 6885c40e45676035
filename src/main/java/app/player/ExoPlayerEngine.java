/*
 * Drives an ExoPlayer instance behind the PlayerEngine interface. The constructor builds an HTTP
 * data source with redirect and timeout settings, attaches the player to the given PlayerView with
 * its built-in controls and buffering indicator turned off, and registers a player listener.
 * Commands from the app are clamped, or translated from strings to media3 constants, before they
 * reach the player. State and playing changes go through notifyStateIfChanged, which reports only
 * differences from the lastState/lastPlaying pair. Track changes are serialized by buildTracksJson
 * and sent to the PlayerListener. Once release runs, the released flag makes load and seekTo do
 * nothing, and the listener is cleared.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import bridge.DispatchRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementação de {@link PlayerEngine} sobre ExoPlayer (androidx.media3).
 */
public final class ExoPlayerEngine implements PlayerEngine {

    public final PlayerView playerView;
    /**
     * Kept as a field so that load can replace its default request headers before each new media
     * item, because the media source factory reads through it.
     */
    public final DefaultHttpDataSource.Factory httpFactory;
    public final ExoPlayer player;
    /**
     * Handler on the main looper. release clears everything still queued on it, including the
     * runnable posted by the constructor if that has not run yet.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Copied into a local before each use, so clearing it between the null check and the call
     * cannot turn into a NullPointerException.
     */
    public PlayerListener listener;
    /**
     * Volatile so that a release on one thread is seen by load and seekTo on another. Nothing here
     * sets it back to false.
     */
    public volatile boolean released;
    /**
     * Last state and playing flag reported to the listener. They start at 0 and false, so the
     * first report comes only when getState differs from 0 or isPlaying becomes true.
     */
    public int lastState;
    public boolean lastPlaying;

    public ExoPlayerEngine(Context context, PlayerView playerView) {
        this.playerView = playerView;
        final Context appContext = context.getApplicationContext();

        httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(new DefaultDataSource.Factory(appContext, httpFactory));

        // The player is built on the application context, so it does not keep the caller's
        // context.
        player = new ExoPlayer.Builder(appContext, mediaSourceFactory).build();
        player.setRepeatMode(Player.REPEAT_MODE_OFF);

        playerView.setPlayer(player);
        playerView.setUseController(false); // controles próprios do app, não os do ExoPlayer
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);

        // Both state callbacks go to notifyStateIfChanged. A READY player that switches between
        // playing and paused changes only isPlaying, not the playback state, yet it maps to a
        // different code, 2 or 3.
        player.addListener(new androidx.media3.common.Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                notifyStateIfChanged();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                notifyStateIfChanged();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                PlayerListener l = listener;
                if (l != null) {
                    l.onTracksJson(buildTracksJson());
                }
            }
        });

        // Posts a DispatchRunnable built with code 12 and this engine to the main thread, so it
        // runs after the constructor returns.
        mainHandler.post(new DispatchRunnable(12, this));
    }

    @Override
    public int getState() {
        androidx.media3.common.Player exo = player;
        int raw = exo.getPlaybackState();
        int translated = 0; // ocioso
        // IDLE with a pending player error gives 5, otherwise 0. READY gives 2 when isPlaying and
        // 3 otherwise, so a ready player with playWhenReady false reads as paused. Any other raw
        // value keeps the default 0.
        if (raw == androidx.media3.common.Player.STATE_IDLE) {
            translated = exo.getPlayerError() != null ? 5 : 0; // erro ou ocioso
        } else if (raw == androidx.media3.common.Player.STATE_BUFFERING) {
            translated = 1;
        } else if (raw == androidx.media3.common.Player.STATE_READY) {
            translated = exo.isPlaying() ? 2 : 3; // tocando ou pausado
        } else if (raw == androidx.media3.common.Player.STATE_ENDED) {
            translated = 4; // fim
        }
        return translated;
    }

    @Override
    public long getPosition() {
        // Negative positions are reported as 0.
        return kotlin.ranges.RangesKt.coerceAtLeast(player.getCurrentPosition(), 0L);
    }

    @Override
    public long getDuration() {
        long d = player.getDuration();
        // C.TIME_UNSET and any non-positive duration become 0, which the PlayerEngine contract
        // uses for an unknown duration.
        return d != androidx.media3.common.C.TIME_UNSET && d > 0 ? d : 0L;
    }

    @Override
    public float getVolume() {
        return player.getVolume();
    }

    @Override
    public void load(String url, long startMs, Map<String, String> headers) {
        if (released) {
            return;
        }
        // Headers are set on the shared HTTP factory before the item is prepared, so they apply to
        // this media's requests. They replace the previous defaults rather than merge with them.
        httpFactory.setDefaultRequestProperties(headers);
        // A negative start position is raised to 0.
        player.setMediaItem(MediaItem.fromUri(url), kotlin.ranges.RangesKt.coerceAtLeast(startMs, 0L));
        player.prepare();
        player.setPlayWhenReady(true);
        // lastState is preset to 1, so the check below reports only when getState already differs
        // from 1 or the playing flag changed since the last report.
        lastState = 1;
        notifyStateIfChanged();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void seekTo(long ms) {
        // Negative targets are ignored entirely rather than clamped to 0.
        if (released || ms < 0L) {
            return;
        }
        long adjusted = ms;
        // Limita a busca a uma margem antes do fim da mídia.
        long dur = getDuration();
        // Media of 1500 ms or less is sought without a cap. Longer media keep a margin of dur/50,
        // held between 500 and 3000 ms. A 100000 ms item gives a margin of 2000 and caps at 98000.
        // A 10000 ms item gives 200, which is raised to 500, so the cap is 9500.
        if (dur > 1500L) {
            long safetyMargin = kotlin.ranges.RangesKt.coerceIn(dur / 50L, 500L, 3000L);
            adjusted = kotlin.ranges.RangesKt.coerceIn(adjusted, 0L, dur - safetyMargin);
        }
        player.seekTo(adjusted);
    }

    @Override
    public void setVolume(float volume) {
        // Out-of-range values are clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.
        player.setVolume(kotlin.ranges.RangesKt.coerceIn(volume, 0f, 1f));
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // A request for 8.0 plays at 4.0, and one for 0.1 plays at 0.25.
        player.setPlaybackSpeed(kotlin.ranges.RangesKt.coerceIn(speed, 0.25f, 4.0f));
    }

    @Override
    public void setSubtitleStyle(float textSizeSp, int foregroundColor, int backgroundColor) {
        SubtitleView subtitleView = playerView.getSubtitleView();
        // Without a subtitle view the style is dropped silently.
        if (subtitleView == null) {
            return;
        }
        // Window color is 0 and there is no edge effect. The edge color reuses the foreground
        // color, and the typeface is left null.
        CaptionStyleCompat style = new CaptionStyleCompat(
                foregroundColor,
                backgroundColor,
                0,
                CaptionStyleCompat.EDGE_TYPE_NONE,
                foregroundColor,
                null);
        subtitleView.setStyle(style);
        // Text size is fixed in sp units instead of scaling with the view.
        subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
    }

    @Override
    public void setRepeatMode(String mode) {
        int repeat;
        // Matching ignores case, so "TRACK" and "one" both give REPEAT_MODE_ONE. Any other string,
        // including "off", turns repetition off. A null mode throws from toLowerCase.
        String mandatory = mode.toLowerCase(Locale.ROOT);
        switch (mandatory) {
            case "track":
            case "one":
                repeat = androidx.media3.common.Player.REPEAT_MODE_ONE;
                break;
            case "all":
            case "list":
                repeat = androidx.media3.common.Player.REPEAT_MODE_ALL;
                break;
            default:
                repeat = androidx.media3.common.Player.REPEAT_MODE_OFF;
                break;
        }
        player.setRepeatMode(repeat);
    }

    @Override
    public boolean selectTrack(String type, int hint, int groupIndex) {
        int tt;
        // "subtitle", "text" and "sub" all map to text tracks. An unknown type returns false
        // without touching the player.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "audio":
                tt = androidx.media3.common.C.TRACK_TYPE_AUDIO;
                break;
            case "video":
                tt = androidx.media3.common.C.TRACK_TYPE_VIDEO;
                break;
            case "subtitle":
            case "text":
            case "sub":
                tt = androidx.media3.common.C.TRACK_TYPE_TEXT;
                break;
            default:
                return false;
        }

        androidx.media3.common.Player p = player;
        Iterable<Tracks.Group> rawGroups = p.getCurrentTracks().getGroups();

        // Only groups of the requested type are kept, in player order. groupIndex therefore counts
        // within that type, the same way buildTracksJson numbers its groupIndex field.
        ArrayList filtered = new ArrayList();
        for (Tracks.Group o : rawGroups) {
            if (o.getType() == tt) {
                filtered.add(o);
            }
        }

        // A negative hint disables the whole track type and ignores groupIndex. For example, hint
        // -1 with type "text" turns subtitles off.
        if (hint < 0) {
            TrackSelectionParameters params = p.getTrackSelectionParameters();
            TrackSelectionParameters.Builder builder = params.buildUpon()
                    .setTrackTypeDisabled(tt, true);
            p.setTrackSelectionParameters(builder.build());
            PlayerListener l = listener;
            if (l != null) {
                l.onTracksJson(buildTracksJson());
            }
            return true;
        }

        // An out-of-range groupIndex falls back to the first group of the type. If there is no
        // group of that type, the call returns false.
        Tracks.Group group = (Tracks.Group) kotlin.collections.CollectionsKt.getOrNull(filtered, groupIndex);
        if (group == null) {
            group = (Tracks.Group) kotlin.collections.CollectionsKt.firstOrNull(filtered);
            if (group == null) {
                return false;
            }
        }
        // The hint is clamped to a valid track in the group, so hint 7 in a group of 3 tracks
        // selects index 2.
        int trackIndex = kotlin.ranges.RangesKt.coerceIn(hint, 0, group.length - 1);

        TrackSelectionParameters params = p.getTrackSelectionParameters();
        // Re-enabling the type undoes an earlier disable. setOverrideForType replaces any previous
        // override for this type with the single chosen track.
        TrackSelectionParameters.Builder builder = params.buildUpon()
                .setTrackTypeDisabled(tt, false)
                .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
        p.setTrackSelectionParameters(builder.build());
        // The listener gets the track list rebuilt from the player's current tracks right away.
        PlayerListener l = listener;
        if (l != null) {
            l.onTracksJson(buildTracksJson());
        }
        return true;
    }

    @Override
    public String getSelectedTrackLanguage(String type) {
        int tt;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "audio":
                tt = androidx.media3.common.C.TRACK_TYPE_AUDIO;
                break;
            case "video":
                tt = androidx.media3.common.C.TRACK_TYPE_VIDEO;
                break;
            case "subtitle":
            case "text":
                tt = androidx.media3.common.C.TRACK_TYPE_TEXT;
                break;
            default:
                return "";
        }

        // Returns at the first selected track among groups of the type, giving its language, else
        // its label, else its index as text, such as "0". Returns "" if nothing is selected.
        // Unlike selectTrack, "sub" is not accepted here and yields "".
        Tracks current = player.getCurrentTracks();
        java.util.ListIterator it = current.getGroups().listIterator(0);
        while (it.hasNext()) {
            Tracks.Group g = (Tracks.Group) it.next();
            if (g.getType() == tt) {
                int count = g.length;
                int i = 0;
                while (i < count) {
                    if (g.isTrackSelected(i)) {
                        Format format = g.getTrackFormat(i);
                        return format.language != null ? format.language : (String) (format.label != null ? format.label : String.valueOf(i));
                    }
                    i++;
                }
            }
        }
        return "";
    }

    @Override
    public String getVideoSize() {
        Format format = player.getVideoFormat();
        if (format == null) {
            return "";
        }
        // Formatted as width, "x", height, such as 1280x720.
        return format.width + "x" + format.height;
    }

    @Override
    public String getEngineName() {
        return "exo";
    }

    @Override
    public void setResizeMode(String mode) {
        String m = mode.toLowerCase(Locale.ROOT);
        int resize;
        // Names are lower-cased first, and any unrecognised mode falls back to 0.
        switch (m) {
            case "stretch":
            case "fill":
                resize = 3;
                break;
            case "crop":
            case "zoom":
                resize = 4;
                break;
            case "fixed_width":
                resize = 1;
                break;
            case "fixed_height":
                resize = 2;
                break;
            default:
                resize = 0;
                break;
        }
        playerView.setResizeMode(resize);
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // Repeated calls return at once, so the player is released a single time.
        if (released) {
            return;
        }
        released = true;
        // Cancela callbacks pendentes antes de liberar o player.
        mainHandler.removeCallbacksAndMessages(null);
        // Clearing the listener here means no state or track callback reaches the app during or
        // after the player's own release.
        listener = null;
        // Failures from detaching the view or releasing the player are caught and wrapped in a
        // discarded Kotlin failure result. The second step therefore still runs when the first
        // throws.
        try {
            playerView.setPlayer(null);
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
        try {
            player.release();
        } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
    }

    /** Notifica o listener quando o estado ou a reprodução mudam. */
    public void notifyStateIfChanged() {
        int state = getState();
        boolean playing = player.isPlaying();
        // Only a change in either value triggers a report, so repeated callbacks with the same
        // state and flag produce nothing.
        if (state != lastState || playing != lastPlaying) {
            lastState = state;
            lastPlaying = playing;
            PlayerListener l = listener;
            if (l != null) {
                l.onStateChanged(state, playing);
            }
        }
    }

    /**
     * Each track's id and groupIndex fields are the values that selectTrack takes as hint and
     * groupIndex.
     */
    public String buildTracksJson() {
        try {
            JSONArray arr = new JSONArray();
            HashMap counters = new HashMap();
            java.util.ListIterator it = player.getCurrentTracks().getGroups().listIterator(0);
            while (it.hasNext()) {
                Tracks.Group group = (Tracks.Group) it.next();
                // Counters give each group its index among groups of the same type. Groups ordered
                // video, audio, audio get groupIndex 0, 0 and 1.
                Object prev = counters.get((int) group.getType());
                int groupIndex = prev != null ? (int) prev : 0;
                counters.put((int) group.getType(), groupIndex + 1);

                String type;
                switch (group.getType()) {
                    case 1:
                        type = "audio";
                        break;
                    case 2:
                        type = "video";
                        break;
                    case 3:
                        type = "text";
                        break;
                    default:
                        type = "other";
                }

                int len = group.length;
                for (int i = 0; i < len; i++) {
                    Format f = group.getTrackFormat(i);
                    JSONObject o = new JSONObject();
                    o.put("type", (Object) type);
                    o.put("id", i);
                    o.put("groupIndex", groupIndex);
                    o.put("group", (Object) group.getMediaTrackGroup().id);
                    // The label falls back to the language, then to the type and the 1-based
                    // position, such as "audio 2" for the second track.
                    o.put("label", (Object) (f.label != null ? f.label : f.language != null ? f.language : type + " " + (i + 1)));
                    o.put("language", (Object) (f.language != null ? f.language : ""));
                    o.put("codec", (Object) (f.sampleMimeType != null ? f.sampleMimeType : ""));
                    o.put("selected", group.isTrackSelected(i));
                    arr.put(o);
                }
            }
            return arr.toString();
        } catch (Throwable t) {
            // Any failure, including a checked JSONException, leaves through rethrow unchanged.
            throw rethrow(t);
        }
    }

    // Relança a exceção original (ex.: JSONException) sem declará-la.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception be thrown without a throws clause.
        // Callers write throw rethrow(t) only so the compiler sees the path end, since this line
        // always throws.
        throw (T) thrown;
    }
}
