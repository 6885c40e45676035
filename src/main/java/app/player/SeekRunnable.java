/*
 * Seeks the owner's backend to ms. The duration comes from durationOverride when set and from the
 * backend otherwise, and a lookup that throws counts as 0. Errors are logged.
 */
package app.player;

import android.util.Log;

/** Busca a posição {@code ms} no {@link PlayerEngine}, limitada por uma margem antes do fim. */
public final class SeekRunnable implements Runnable {
    public final IxtavanPlayer owner; public final long ms;
    public SeekRunnable(IxtavanPlayer o, long ms) { owner = o; this.ms = ms; }
    @Override public void run() {
        try {
            PlayerEngine ba = owner.backend;
            if (ba != null) {
                Long over = owner.durationOverride;
                long dl;
                if (over != null) {
                    dl = over.longValue();
                } else {
                    try { dl = ba.getDuration(); } catch (Throwable e) { dl = 0L; }
                }
                // Above 1500 ms the target is clamped between 0 and the duration minus
                // computeSeekStep. Shorter or unknown durations pass ms through unchanged.
                ba.seekTo(dl > 1500 ? kotlin.ranges.RangesKt.coerceIn(ms, 0L, dl - IxtavanPlayer.computeSeekStep(owner, dl)) : ms);
            }
        } catch (Throwable e) {
            Log.w("IxtavanPlayer", "chamada do player falhou", e);
        }
    }
}
