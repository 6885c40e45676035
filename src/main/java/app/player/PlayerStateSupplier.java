package app.player;

/**
 * Lê um valor do {@link PlayerEngine} atual (campo {@code backend}):
 *  0 = duration (long)  3 = position  (long)
 *  1 = volume   (float) outros = videoSize (String)
 *  2 = state    (int)
 */
public final class PlayerStateSupplier implements kotlin.jvm.functions.Function0 {
    /**
     * Each kind returns a different boxed type (Long, Float, Integer, Long, String), so callers
     * must cast to match. With no engine, neutral defaults are returned: 0, volume 1.0, state 0
     * (idle) and "".
     */
    public final IxtavanPlayer owner;
    public final int kind;
    public PlayerStateSupplier(IxtavanPlayer owner, int kind) { this.owner = owner; this.kind = kind; }
    @Override public Object invoke() {
        // Read once, so the null check and the call use the same engine.
        PlayerEngine p = owner.backend;
        switch (kind) {
            case 0: return p == null ? 0L   : p.getDuration();
            case 1: return p == null ? 1.0f : p.getVolume();
            case 2: return p == null ? 0    : p.getState();
            case 3: return p == null ? 0L   : p.getPosition();
            default: {
                String vs = p == null ? null : p.getVideoSize();
                return vs == null ? "" : vs;
            }
        }
    }
}
