package app.player;

/**
 * Eventos que uma implementação de {@link PlayerEngine} entrega de volta ao app.
 */
public interface PlayerListener {
    /** Mudança de estado ou de reprodução. */
    void onStateChanged(int state, boolean playing);

    /** Progresso de reprodução (posição, duração). */
    void onProgress(long positionMs, long durationMs);

    /** Informação de uma faixa (tipo, id, rótulo). */
    void onTrackInfo(int type, String id, String label);

    /** Lista serializada em JSON de todas as faixas disponíveis. */
    void onTracksJson(String json);
}
