package app.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import db.SqlOpenHelper;

import lazy.SynchronizedLazy;
import lazy.UninitializedValue;

import persistence.HelperInitializer;
import persistence.OpenCallback;

public final class FrameworkOpenHelper implements SqlOpenHelper {

    public final Context context;
    public final String name;
    public final OpenCallback callback;
    public final boolean noBackup;
    public final boolean allowDataLoss;
    // Le helper SQLite n'est créé qu'au premier accès.
    public final SynchronizedLazy lazyHelper;
    public boolean writeAheadLogging;

    public FrameworkOpenHelper(Context context, String name, OpenCallback callback, boolean noBackup, boolean allowDataLoss) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.noBackup = noBackup;
        this.allowDataLoss = allowDataLoss;
        this.lazyHelper = new SynchronizedLazy(new HelperInitializer(2, this));
    }

    @Override
    public final void close() {
        SynchronizedLazy delegate = this.lazyHelper;
        // Rien à fermer si le helper n'a jamais été créé.
        if (delegate.value != UninitializedValue.INSTANCE) {
            ((OpenHelper) delegate.getValue()).close();
        }
    }

    @Override
    public final DatabaseWrapper getWritableDatabase() {
        return ((OpenHelper) this.lazyHelper.getValue()).getDatabase(true);
    }

    @Override
    public final void setWriteAheadLoggingEnabled(boolean enabled) {
        SynchronizedLazy delegate = this.lazyHelper;
        if (delegate.value != UninitializedValue.INSTANCE) {
            SQLiteOpenHelper openHelper = (OpenHelper) delegate.getValue();
            openHelper.setWriteAheadLoggingEnabled(enabled);
        }
        this.writeAheadLogging = enabled;
    }
}
