/*
 * Adds statement execution to the binding adapter. The same SQLiteStatement is kept as a typed
 * field, so executeInsert and executeUpdateDelete can be called on it.
 */
package app.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.SqlProgram;

public final class StatementWrapper extends ProgramWrapper implements SqlProgram {
    public final SQLiteStatement statement;

    public final long executeInsert() {
        // Android returns the new row ID, or -1 if the insert failed.
        return this.statement.executeInsert();
    }

    public final int executeUpdateDelete() {
        // Returns the number of rows the statement changed.
        return this.statement.executeUpdateDelete();
    }

    public StatementWrapper(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }
}
