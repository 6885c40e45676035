/*
 * Applies one float setting to the owner's current backend, returning early when there is none.
 * Kind 0 seeks to a fraction of the duration, kind 1 sets the speed, and any other kind sets the
 * volume. Exceptions are logged rather than thrown.
 */
package app.player;

import android.util.Log;

/** Um parâmetro float: fração de posição, velocidade ou volume. */
public final class PlayerParamRunnable implements Runnable {
    public final IxtavanPlayer owner; public final float value; public final int kind;
    public PlayerParamRunnable(IxtavanPlayer o, float v, int k) { owner = o; value = v; kind = k; }
        @Override public void run() {
            try {
                PlayerEngine bm = owner.backend; if (bm == null) { return; }
                switch (kind) {
                    case 0: { // seek por fração 0.0–1.0 (barra de progresso)
                        // The duration comes from owner.durationOverride when set. A getDuration
                        // call that throws counts as 0, and a non-positive duration skips the
                        // seek.
                        Long over = owner.durationOverride;
                        long d;
                        if (over != null) {
                            d = over.longValue();
                        } else {
                            try { d = bm.getDuration(); } catch (Throwable e) { d = 0L; }
                        }
                        if (d <= 0) break;
                        // With d = 200000 and value 0.5, the target is 100000 ms before the cap.
                        long tm = (long)(d * value);
                        // The target is capped at d minus computeSeekStep(owner, d) and then
                        // raised to at least 0, so a value above 1.0 lands on that cap.
                        long safeDur = d - IxtavanPlayer.computeSeekStep(owner, d);
                        long target = tm > safeDur ? safeDur : tm;
                        bm.seekTo(kotlin.ranges.RangesKt.coerceAtLeast(target, 0L));
                        break;
                    }
                    case 1: { // velocidade de reprodução
                        bm.setPlaybackSpeed(value);
                        break;
                    }
                    default: { // volume — valor 0.0–1.0
                        bm.setVolume(value);
                        break;
                    }
                }
            } catch (Throwable e) {
                Log.w("IxtavanPlayer", "chamada do player falhou", e);
            }
    }
}
