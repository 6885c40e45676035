package app.player;

import android.util.Log;

/** Sem argumentos: desliga, pausa ou retoma o {@link IxtavanPlayer}, registrando falhas no log. */
public final class PlayerCallRunnable implements Runnable {
    public final IxtavanPlayer owner;
    public final int kind; // 0 = desligar, 1 = pausar, outro = retomar
    public PlayerCallRunnable(IxtavanPlayer o, int kind) { this.owner = o; this.kind = kind; }
        /**
         * Any Throwable is logged instead of propagated, so the calling thread keeps running.
         */
        @Override public void run() {
            try {
                switch (kind) {
                    case 0: { // desligar: aborta sessão atual e libera os recursos do backend
                        // The generation counter changes before anything else is torn down.
                        owner.generation++;
                        owner.playing = false;
                        owner.tracksJson = "[]";
                        // The layout is restored while the backend still exists. The URL is
                        // cleared only after the release.
                        if (owner.embedded) { owner.restoreViewLayout(); }
                        owner.releaseBackend();
                        owner.currentUrl = null;
                        owner.activity.runOnUiThread(new bridge.DispatchRunnable(11, owner));
                        break;
                    }
                    case 1: { // pausar
                        // With no backend, pause and resume do nothing.
                        PlayerEngine p = owner.backend;
                        if (p != null) { p.pause(); }
                        break;
                    }
                    default: { // retomar
                        PlayerEngine p = owner.backend;
                        if (p != null) { p.play(); }
                        break;
                    }
                }
            } catch (Throwable e) {
                Log.w("IxtavanPlayer", "chamada do player falhou", e);
            }
    }
}
