package app.player;

/** Aplica a seleção de track no {@link PlayerEngine} e devolve o resultado. */
public final class TrackSelectTask implements kotlin.jvm.functions.Function0 {
    public final IxtavanPlayer owner; public final String type; public final int id, cat;
    public TrackSelectTask(IxtavanPlayer o, String t, int id, int cat) { owner = o; type = t; this.id = id; this.cat = cat; }
    /**
     * Without an engine the result is false. cat is passed on as the per-type group index.
     */
    @Override public Object invoke() { PlayerEngine p = owner.backend; return p != null && p.selectTrack(type, id, cat); }
}
