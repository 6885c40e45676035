/*
 * Serves as one callback object for many unrelated AndroidX, Media3, SQLite and libVLC interfaces.
 * Each instance holds a kind and a target, and every callback casts target to the type it needs,
 * so an instance works only for the callbacks that match its target. kind picks a branch only in
 * invoke(Object). ContentInputConnection routes IME commits into onCommitContent, which turns them
 * into ContentInfoCompat for a target View. onEvent turns libVLC player events into VlcPlayer
 * state codes and listener calls.
 */
package app.input;

import app.check.Checks;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import kotlin.jvm.functions.Function0;

import app.player.PlayerListener;
import app.player.VlcPlayer;

import androidx.activity.result.ActivityResultCallback;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.subtitle.CueSink;

import app.util.CoreUtils;
import app.util.Transformer;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Track;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;

import com.ixtavan.tv.MainActivity;

import java.util.List;

import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class InputDispatcher implements ListenerSet.Event, ListenerSet.IterationFinishedEvent, ActivityResultCallback, TrackSelectionUtil.AdaptiveTrackSelectionFactory, Transformer, Consumer, SupportSQLiteOpenHelper.Factory, InputConnectionCompat.OnCommitContentListener, MediaPlayer.EventListener {
    /**
     * In invoke(Object), 1 sends the target as Tracks to onTracksChanged; any other value sends it
     * as MediaMetadata to onMediaMetadataChanged.
     */
    public final int kind;
    /**
     * Its runtime type must match the callback in use, for example MainActivity, CueSink, View,
     * Context or VlcPlayer.
     */
    public final Object target;

    public InputDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * obj is a Boolean result. Both stored controllers are read and cleared before either runs, so
     * a pair is never run twice, and a controller that stores new ones is not wiped afterwards.
     * true runs the primary, false runs the secondary, and a null one is skipped.
     */
    @Override
    public final void onActivityResult(Object obj) {
        boolean z = (Boolean) obj;
        MainActivity mainActivity = (MainActivity)this.target;
        Object obj2 = mainActivity.primaryController;
        Object obj3 = mainActivity.secondaryController;
        mainActivity.primaryController = null;
        mainActivity.secondaryController = null;
        if (z) {
            if (obj2 != null) {
                ((Function0) obj2).invoke();
            }
        } else if (obj3 != null) {
            ((Function0) obj3).invoke();
        }
    }

    /**
     * The switch has only a default branch, so every kind forwards the cue batch to the target
     * CueSink.
     */
    @Override
    public final void accept(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            default:
                CuesWithTiming cuesWithTiming2 = (CuesWithTiming) obj;
                CueSink oldTextObserver = (CueSink)obj2;
                oldTextObserver.onCues(cuesWithTiming2);
        }
    }

    /**
     * Returns the track unchanged; the target must still be a FragmentedMp4Extractor or the cast
     * throws.
     */
    @Override
    public final Object apply(Object obj) {
        Track track = (Track) obj;
        FragmentedMp4Extractor fragmentedMp4Extractor = (FragmentedMp4Extractor) this.target;
        return track;
    }

    /**
     * Offers an IME content commit to the target View; returns true only when the view consumes
     * all of it, and false when permission fails or any content is left over.
     */
    public final boolean onCommitContent(InputContentInfoCompat info, int i, Bundle bundle) {
        ContentInfoCompat.Builder contentInfoBuilderCompat;
        int i2 = i;
        Bundle bundle2 = bundle;
        int SDK_INT = Build.VERSION.SDK_INT;
        // With flag bit 0x1 set on API 25+, permission is requested before the view sees the URI;
        // a failure is logged and the commit is refused.
        if (SDK_INT >= 25 && (i2 & 1) != 0) {
            try {
                InputContentInfoCompat inputContentInfoCompatImpl = info;
                inputContentInfoCompatImpl.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable inputContentInfo = (Parcelable) info.unwrap();
            // The caller's extras are copied rather than modified, and null extras become an empty
            // bundle, before the platform info is added under the AndroidX key.
            Bundle bundle3 = bundle2 == null ? new Bundle() : new Bundle(bundle2);
            bundle3.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo);
            bundle2 = bundle3;
        }
        InputContentInfoCompat inputContentInfoCompatImpl2 = info;
        ClipData clipData = new ClipData(info.getDescription(), new ClipData.Item(inputContentInfoCompatImpl2.getContentUri()));
        contentInfoBuilderCompat = new ContentInfoCompat.Builder(clipData, 2);
        contentInfoBuilderCompat.setLinkUri(inputContentInfoCompatImpl2.getLinkUri());
        contentInfoBuilderCompat.setExtras(bundle2);
        // performReceiveContent returns whatever the view did not consume, so null means
        // everything was taken.
        return ViewCompat.performReceiveContent((View)this.target, contentInfoBuilderCompat.build()) == null;
    }

    /**
     * target is the Context. A null or empty database name throws IllegalArgumentException.
     * Otherwise the name and callback are rebuilt into a configuration that uses the no-backup
     * directory and allows data loss on recovery, and the framework factory creates the helper
     * from it.
     */
    @Override
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration openHelperConfiguration) {
        Context context = (Context)this.target;
        Checks.checkNotNullParameter("$context", context);
        SupportSQLiteOpenHelper.Callback openHelperCallback = openHelperConfiguration.callback;
        Checks.checkNotNullParameter("callback", openHelperCallback);
        String str = openHelperConfiguration.name;
        if (str == null || str.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.".toString());
        } else {
            return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context).name(str).callback(openHelperCallback).noBackupDirectory(true).allowDataLossOnRecovery(true).build());
        }
    }

    /**
     * Wraps the single definition in a one-element array, passes null for the other three
     * arguments and returns the first selection from the target factory.
     */
    @Override
    public final ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        return ((RandomTrackSelection.Factory) this.target).createTrackSelections(new ExoTrackSelection.Definition[]{definition}, null, null, null)[0];
    }

    /**
     * Called once per registered Player.Listener; the target is the payload, and kind picks which
     * listener method receives it.
     */
    @Override
    public final void invoke(Object obj) {
        int i = this.kind;
        Object obj2 = this.target;
        switch (i) {
            case 1:
                ((Player.Listener) obj).onTracksChanged((Tracks) obj2);
                return;
            default:
                ((Player.Listener) obj).onMediaMetadataChanged((MediaMetadata) obj2);
        }
    }

    /**
     * Maps libVLC events onto VlcPlayer.state codes: Stopped 0, Buffering 1, Playing 2, Paused 3,
     * EndReached 4, EncounteredError 5. Each branch sets state before calling notifyState, and
     * unlisted events are ignored.
     */
    @Override
    public final void onEvent(MediaPlayer.Event event) {
        MediaPlayer.Event event2 = (MediaPlayer.Event) event;
        try {
            int type = event2.type;
            VlcPlayer vlcPlayer = (VlcPlayer)this.target;

            // libVLC media player event codes
            if (type != MediaPlayer.Event.EncounteredError) {
                // ESSelected changes no state; it only pushes the current track list as JSON when
                // a listener is set.
                if (type != MediaPlayer.Event.ESSelected) {
                    switch (type) {
                        // Buffering leaves playing unchanged, the only state change that does not
                        // set it.
                        case MediaPlayer.Event.Buffering:
                            vlcPlayer.state = 1;
                            vlcPlayer.notifyState();
                            return;
                        case MediaPlayer.Event.Playing: {
                            vlcPlayer.state = 2;
                            // playing becomes true only here. Every state change but Buffering
                            // resets it.
                            vlcPlayer.playing = true;
                            vlcPlayer.notifyState();
                            PlayerListener listener = vlcPlayer.listener;
                            if (listener == null) {
                                return;
                            }
                            // The track list is sent after notifyState has run with state 2.
                            String trackList = vlcPlayer.getTrackList();
                            listener.onTracksJson(trackList);
                            return;
                        }
                        case MediaPlayer.Event.Paused:
                            vlcPlayer.state = 3;
                            vlcPlayer.playing = false;
                            vlcPlayer.notifyState();
                            return;
                        case MediaPlayer.Event.Stopped:
                            vlcPlayer.state = 0;
                            vlcPlayer.playing = false;
                            vlcPlayer.notifyState();
                            return;
                        case MediaPlayer.Event.EndReached:
                            vlcPlayer.state = 4;
                            vlcPlayer.playing = false;
                            vlcPlayer.notifyState();
                            return;
                        default:
                            return;
                    }
                } else {
                    PlayerListener listener = vlcPlayer.listener;
                    if (listener == null) {
                        return;
                    }
                    String trackList = vlcPlayer.getTrackList();
                    listener.onTracksJson(trackList);
                    return;
                }
            }
            // Only EncounteredError reaches this point; besides moving to state 5, it reports
            // error code 1 with the tag VLC and a fixed message when a listener is set.
            vlcPlayer.state = 5;
            vlcPlayer.playing = false;
            vlcPlayer.notifyState();
            PlayerListener listener = vlcPlayer.listener;
            if (listener != null) {
                listener.onError(1, "VLC", "falha ao abrir o fluxo");
            }
        } catch (Throwable th) {
            // Any failure in event handling is turned into a failure result, and it is
            // swallowed here.
            kotlin.ResultKt.createFailure(th);
        }
    }

    /**
     * Converts a microsecond time to a sample number using the target FlacStreamMetadata.
     */
    public final long timeUsToTargetTime(long j) {
        return ((FlacStreamMetadata) this.target).getSampleNumber(j);
    }

    /**
     * Called per listener when a ListenerSet flush finishes: the collected flags are wrapped in
     * Player.Events and sent with the target SimpleBasePlayer to onEvents.
     */
    @Override
    public final void invoke(Object obj, FlagSet flagSet) {
        ((Player.Listener) obj).onEvents((SimpleBasePlayer) this.target, new Player.Events(flagSet));
    }
}
