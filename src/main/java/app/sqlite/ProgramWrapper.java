/*
 * Adapter that exposes an Android SQLiteProgram through the SqlProgram interface. Each bind call
 * and close goes straight to the wrapped program. Bind indexes follow SQLite's 1-based parameter
 * numbering.
 */
package app.sqlite;

import android.database.sqlite.SQLiteProgram;

import db.SqlProgram;

public class ProgramWrapper implements SqlProgram {

    /**
     * This is the only state the adapter holds; all calls go to this object.
     */
    public final SQLiteProgram delegate;

    public ProgramWrapper(SQLiteProgram program) {
        this.delegate = program;
    }

    @Override
    public final void close() {
        this.delegate.close();
    }

    @Override
    public final void bindString(int i, String str) {
        this.delegate.bindString(i, str);
    }

    @Override
    public final void bindNull(int i) {
        this.delegate.bindNull(i);
    }

    @Override
    public final void bindDouble(int i, double d) {
        this.delegate.bindDouble(i, d);
    }

    @Override
    public final void bindLong(int i, long value) {
        this.delegate.bindLong(i, value);
    }

    @Override
    public final void bindBlob(int i, byte[] value) {
        this.delegate.bindBlob(i, value);
    }
}
