package com.ixtavan.tv;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import core.CrashCatcher;

/**
 * Initialisation globale de l'application.
 *
 * <p>Installe un {@link CrashCatcher} comme gestionnaire d'exceptions non
 * interceptées, en lui transmettant le gestionnaire précédent.
 */
public final class IxtavanApp extends Application implements Configuration.Provider {

    @Override
    public final void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashCatcher(previous, appContext)
        );
    }

    /** WorkManager s'initialise à la demande avec la configuration par défaut. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
