package com.ixtavan.tv;

import android.app.Application;
import android.content.Context;

import core.CrashCatcher;

/**
 * Initialisation globale de l'application.
 *
 * <p>Installe un {@link CrashCatcher} comme gestionnaire d'exceptions non
 * interceptées, en lui transmettant le gestionnaire précédent.
 */
public final class IxtavanApp extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();
        Context appContext = getApplicationContext();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
            new CrashCatcher(previous, appContext)
        );
    }
}
