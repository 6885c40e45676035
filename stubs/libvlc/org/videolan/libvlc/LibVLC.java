/*
 * Stand-in for libVLC (org.videolan.libvlc). libVLC's native engine runs only on Android devices,
 * so this plain Java version takes its place in the build: only the members the app calls, with no
 * decoder or renderer behind them.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The libVLC instance that Media and MediaPlayer objects are created from. */
public class LibVLC {
    final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }
}
