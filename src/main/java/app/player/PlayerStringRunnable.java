package app.player;

import android.util.Log;

/** Um parâmetro String: modo de escala (0) ou de repetição (outros) no {@link PlayerEngine}. */
public final class PlayerStringRunnable implements Runnable {
    public final IxtavanPlayer owner; public final String s; public final int kind;
    public PlayerStringRunnable(IxtavanPlayer o, String s, int k) { owner = o; this.s = s; kind = k; }
        @Override public void run() {
            // Kind 0 sets the resize mode and every other kind sets repeat. A null string throws
            // inside the engine and is only logged.
            try { PlayerEngine bm = owner.backend; if (bm == null) { return; } if (kind == 0) { bm.setResizeMode(s); } else { bm.setRepeatMode(s); } } catch (Throwable e) { Log.w("IxtavanPlayer", "chamada do player falhou", e); }
    }
}
