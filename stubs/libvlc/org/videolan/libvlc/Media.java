/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A media to play, given by its Uri. Reference counted like libVLC's: the creator holds one
 * reference and MediaPlayer.setMedia takes its own, so the creator may release it right after.
 */
public class Media {
    /** Length given to an opened media that is not a live stream: one hour. */
    static final long NOMINAL_LENGTH_MS = 60L * 60L * 1000L;

    final LibVLC libVLC;
    final Uri uri;
    final List<String> options = new ArrayList<String>();
    boolean hwDecoderEnabled = true;
    private int refCount = 1;

    public Media(LibVLC libVLC, Uri uri) {
        this.libVLC = libVLC;
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public synchronized void release() {
        if (refCount > 0) refCount--;
    }

    synchronized boolean retain() {
        if (refCount <= 0) return false;
        refCount++;
        return true;
    }

    /** http(s) and content need a host, file needs a path; any other scheme cannot be opened. */
    boolean isOpenable() {
        String scheme = uri == null ? null : uri.getScheme();
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "http":
            case "https":
            case "content":
                return !TextUtils.isEmpty(uri.getHost());
            case "file":
                return !TextUtils.isEmpty(uri.getPath());
            default:
                return false;
        }
    }

    /** Where playing starts, from the last ":start-time=" option (seconds), else 0. */
    long getStartTime() {
        long ms = 0L;
        for (String option : options) {
            if (option.startsWith(":start-time=")) {
                try {
                    ms = Math.max(0L, Math.round(Double.parseDouble(option.substring(12)) * 1000.0));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ms;
    }

    /** Live and timeshift streams and HLS playlists have no known length (0). */
    long getLength() {
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("/live/") || path.contains("/timeshift/") || path.endsWith(".m3u8")) return 0L;
        return NOMINAL_LENGTH_MS;
    }
}
