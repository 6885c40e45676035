package app.player;

/**
 * Eventos que uma implementação de {@link PlayerEngine} entrega de volta ao app.
 */
public interface PlayerListener {
    /** Mudança de estado ou de reprodução. */
    void onStateChanged(int state, boolean playing);

    /** Progresso de reprodução (posição, duração). */
    void onProgress(long positionMs, long durationMs);

    /** Erro do motor (código, categoria, mensagem). */
    void onError(int code, String category, String message);

    /** Lista serializada em JSON de todas as faixas disponíveis. */
    void onTracksJson(String json);
}
