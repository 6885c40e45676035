package app.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.ixtavan.tv.R;

/**
 * The startup chime (res/raw/startup). played marks that the launch sound was taken for this
 * process; player is the one playing now, released and cleared when it completes.
 */
public final class StartupSound {
    public static boolean played;
    public static MediaPlayer player;

    private StartupSound() {
    }

    /** Plays the chime; false when it could not be created or started. */
    public static boolean play(Context context, String reason) {
        try {
            MediaPlayer created = MediaPlayer.create(context, R.raw.startup);
            if (created == null) {
                return false;
            }
            player = created;
            created.setOnCompletionListener(mp -> {
                if (player == mp) {
                    player = null;
                }
                mp.release();
            });
            created.start();
            Log.i("IxtavanSound", "startup sound: " + reason);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
