/*
 * Holds a text size in sp plus foreground and background colors, and on run forwards them to
 * setSubtitleStyle on the owner's current backend. It skips the call when no backend exists and
 * logs any exception.
 */
package app.player;

import android.util.Log;

/** Um trio float/int/int: aplica o estilo de legendas fora do caminho da UI. */
public final class SubtitleStyleRunnable implements Runnable {
    public final IxtavanPlayer owner;
    public final float textSp;
    public final int fg;
    public final int bg;

    public SubtitleStyleRunnable(IxtavanPlayer owner, float textSp, int fg, int bg) {
        this.owner = owner;
        this.textSp = textSp;
        this.fg = fg;
        this.bg = bg;
    }

    @Override
    public void run() {
        try {
            // The backend is read once, so the null check and the call use the same engine.
            PlayerEngine backend = owner.backend;
            if (backend != null)
                backend.setSubtitleStyle(textSp, fg, bg);
        } catch (Throwable e) {
            Log.w("IxtavanPlayer", "chamada do player falhou", e);
        }
    }
}
