package app.player;


import java.util.Map;

/**
 * Abstração comum dos motores de reprodução controlados pelo {@link IxtavanPlayer}.
 * Cada motor traduz estes comandos (primitivos/JSON) para seus próprios mecanismos.
 */
public interface PlayerEngine {

    /** Libera o player e seus recursos. */
    void release();

    /**
     * Inicia a reprodução de {@code url} a partir de {@code startPositionMs}, aplicando
     * {@code headers} nas requisições.
     */
    void load(String url, long startPositionMs, Map<String, String> headers);

    /** Pausa a reprodução. */
    void pause();

    /** Retoma a reprodução. */
    void play();

    /** Estado atual: 0 = ocioso, 1 = carregando, 2 = tocando, 3 = pausado, 4 = fim, 5 = erro. */
    int getState();

    /** Posição atual de reprodução em milissegundos. */
    long getPosition();

    /** Duração total em milissegundos, ou 0 se desconhecida. */
    long getDuration();

    /** Volume (0.0–1.0). */
    float getVolume();

    /** Avança/retrocede para a posição {@code ms}. */
    void seekTo(long ms);

    /** Ajusta o volume (0.0–1.0). */
    void setVolume(float volume);

    /** Velocidade de reprodução. */
    void setPlaybackSpeed(float speed);

    /** Modo de loop/repetição: "off", "one" (faixa) ou "all" (lista). */
    void setRepeatMode(String mode);

    /**
     * Alterna a faixa de vídeo/áudio/legenda escolhida. Devolve {@code true} se o motor
     * reconheceu o tipo/índice solicitados.
     */
    boolean selectTrack(String type, int id, int groupIndex);

    /** Rótulo de idioma/nome da faixa selecionada para {@code type}, ou vazio se nenhuma. */
    String getSelectedTrackLanguage(String type);

    /** Modo de escala de vídeo/tela. */
    void setResizeMode(String mode);

    /** Tamanho intrínseco do vídeo, formato "WxH", ou "" se desconhecido. */
    String getVideoSize();

    /** Nome do motor de reprodução (ex.: "exo"). */
    String getEngineName();

    /** Aplica o estilo de legendas (tamanho em sp, cor do texto e cor de fundo). */
    void setSubtitleStyle(float textSizeSp, int foregroundColor, int backgroundColor);

    /**
     * Registra o listener de eventos do motor (estado/tracks). Com {@code null} o motor
     * para de notificar.
     */
    void setListener(PlayerListener listener);
}
