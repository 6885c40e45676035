package bridge;

import app.player.ExoPlayerEngine;
import app.player.IxtavanPlayer;
import app.player.PlayerListener;
import app.player.VlcPlayer;

/**
 * Tarefas curtas postadas no looper principal, escolhidas por {@code kind}:
 *  10 = fecha a janela do "VOLTAR de novo para sair" da {@link com.ixtavan.tv.MainActivity}
 *  11 = esconde as superfícies de vídeo do {@link IxtavanPlayer}
 *  12 = progresso do {@link ExoPlayerEngine}, a cada 1 s até ser liberado
 *  13 = progresso do {@link VlcPlayer}, a cada 1 s até ser liberado
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                ((com.ixtavan.tv.MainActivity) target).exitPending = false;
                break;
            case 11:
                ((IxtavanPlayer) target).hideBackendViews();
                break;
            case 12: {
                ExoPlayerEngine e = (ExoPlayerEngine) target;
                if (!e.released) {
                    PlayerListener l = e.listener;
                    if (l != null) {
                        l.onProgress(e.getPosition(), e.getDuration());
                    }
                    e.mainHandler.postDelayed(this, 1000L);
                }
                break;
            }
            default: {
                VlcPlayer v = (VlcPlayer) target;
                if (!v.released) {
                    PlayerListener l = v.listener;
                    if (l != null) {
                        l.onProgress(v.getPosition(), v.getDuration());
                    }
                    v.handler.postDelayed(this, 1000L);
                }
                break;
            }
        }
    }
}
