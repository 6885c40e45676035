/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Plays one Media. As in libVLC, every event reaches the listener through the main looper, after
 * the call that caused it has returned. The play position runs with the clock while playing.
 */
public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int ESSelected = 0x116;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    // An opened media has one video, one audio and one subtitle stream; -1 means "none".
    static final int VIDEO_ID = 0;
    static final int AUDIO_ID = 1;
    static final int SPU_ID = 2;
    // Picture size reported for the video stream.
    static final int NOMINAL_WIDTH = 1920;
    static final int NOMINAL_HEIGHT = 1080;

    private static final int IDLE = 0, PLAYING = 1, PAUSED = 2, ENDED = 3, ERROR = 4;

    final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endTask = new Runnable() {
        @Override public void run() {
            checkEnd();
        }
    };
    private EventListener listener;
    private Media media;
    private VLCVideoLayout videoLayout;
    private String aspectRatio;
    private boolean released;
    private int state = IDLE;
    // Position at clockBase (uptime ms); while playing it advances by rate from there.
    private long time;
    private long clockBase;
    private float rate = 1f;
    private int volume = 100;
    private int videoTrack = -1, audioTrack = -1, spuTrack = -1;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Replaces the media; the player keeps its own reference and plays it from its start time. */
    public void setMedia(Media media) {
        if (released) return;
        handler.removeCallbacks(endTask);
        if (this.media != null) this.media.release();
        this.media = media != null && media.retain() ? media : null;
        state = IDLE;
        time = 0L;
        videoTrack = audioTrack = spuTrack = -1;
    }

    /** Opens the media (Opening, Buffering, Playing, or EncounteredError) or resumes it (Playing). */
    public void play() {
        if (released || media == null || state == PLAYING) return;
        if (state == PAUSED) {
            state = PLAYING;
            clockBase = SystemClock.uptimeMillis();
            post(Event.Playing);
            scheduleEnd();
            return;
        }
        post(Event.Opening);
        if (!media.isOpenable()) {
            state = ERROR;
            time = 0L;
            post(Event.EncounteredError);
            return;
        }
        time = media.getStartTime();
        state = PLAYING;
        long length = getLength();
        if (length > 0L && time > length) time = length;
        clockBase = SystemClock.uptimeMillis();
        videoTrack = VIDEO_ID;
        audioTrack = AUDIO_ID;
        spuTrack = -1;
        post(Event.Buffering);
        post(Event.Playing);
        scheduleEnd();
    }

    public void pause() {
        if (released || state != PLAYING) return;
        time = getTime();
        state = PAUSED;
        handler.removeCallbacks(endTask);
        post(Event.Paused);
    }

    public void stop() {
        if (released || state == IDLE) return;
        handler.removeCallbacks(endTask);
        state = IDLE;
        time = 0L;
        videoTrack = audioTrack = spuTrack = -1;
        post(Event.Stopped);
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    /** As in libVLC, ignored (-1) until the media is open; a start position is a media option. */
    public long setTime(long time) {
        if (!isOpen()) return -1L;
        long length = getLength();
        this.time = Math.max(0L, length > 0L ? Math.min(time, length) : time);
        clockBase = SystemClock.uptimeMillis();
        if (state == PLAYING) scheduleEnd();
        return this.time;
    }

    public long getTime() {
        if (state != PLAYING) return time;
        long t = time + (long) ((SystemClock.uptimeMillis() - clockBase) * rate);
        long length = getLength();
        return length > 0L ? Math.min(t, length) : t;
    }

    /** Known once the media is open: 0 for live streams, else the media's length. */
    public long getLength() {
        if (media == null || (state != PLAYING && state != PAUSED && state != ENDED)) return 0L;
        return media.getLength();
    }

    /** 0..200 as in libVLC; returns 0, or -1 for a volume out of range. */
    public int setVolume(int volume) {
        if (volume < 0 || volume > 200) return -1;
        this.volume = volume;
        return 0;
    }

    public int getVolume() {
        return volume;
    }

    public void setRate(float rate) {
        if (released || rate <= 0f) return;
        time = getTime();
        clockBase = SystemClock.uptimeMillis();
        this.rate = rate;
        if (state == PLAYING) scheduleEnd();
    }

    public boolean setAudioTrack(int id) {
        if (!selectable(id, AUDIO_ID)) return false;
        audioTrack = id;
        post(Event.ESSelected);
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (!selectable(id, SPU_ID)) return false;
        spuTrack = id;
        post(Event.ESSelected);
        return true;
    }

    public boolean setVideoTrack(int id) {
        if (!selectable(id, VIDEO_ID)) return false;
        videoTrack = id;
        post(Event.ESSelected);
        return true;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public int getVideoTrack() {
        return videoTrack;
    }

    /** null until the media is open, as libVLC does. */
    public TrackDescription[] getAudioTracks() {
        return isOpen() ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(AUDIO_ID, "Track 1")} : null;
    }

    public TrackDescription[] getSpuTracks() {
        return isOpen() ? new TrackDescription[]{new TrackDescription(-1, "Disable"), new TrackDescription(SPU_ID, "Track 1")} : null;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return isOpen() && videoTrack == VIDEO_ID ? new IMedia.VideoTrack(NOMINAL_WIDTH, NOMINAL_HEIGHT) : null;
    }

    /** "W:H", or null for the media's own ratio. */
    public void setAspectRatio(String aspect) {
        aspectRatio = aspect;
    }

    public void release() {
        if (released) return;
        released = true;
        handler.removeCallbacksAndMessages(null);
        listener = null;
        videoLayout = null;
        if (media != null) media.release();
        media = null;
        state = IDLE;
    }

    private boolean isOpen() {
        return !released && (state == PLAYING || state == PAUSED);
    }

    private boolean selectable(int id, int streamId) {
        return isOpen() && (id == -1 || id == streamId);
    }

    // Plans EndReached for the moment the position reaches a known length.
    private void scheduleEnd() {
        handler.removeCallbacks(endTask);
        long length = getLength();
        if (state != PLAYING || length <= 0L) return;
        long left = (long) Math.ceil((length - getTime()) / (double) rate);
        handler.postDelayed(endTask, Math.max(0L, left));
    }

    private void checkEnd() {
        if (released || state != PLAYING) return;
        long length = getLength();
        if (length <= 0L) return;
        if (getTime() < length) {
            scheduleEnd();
            return;
        }
        time = length;
        state = ENDED;
        post(Event.EndReached);
    }

    private void post(int type) {
        final Event event = new Event(type);
        handler.post(new Runnable() {
            @Override public void run() {
                EventListener l = listener;
                if (!released && l != null) l.onEvent(event);
            }
        });
    }
}
