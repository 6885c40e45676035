package db;

/**
 * A compiled SQL program whose arguments are bound by 1-based index.
 */
public interface SqlProgram {
    void close();

    void bindString(int i, String str);

    void bindNull(int i);

    void bindDouble(int i, double d);

    void bindLong(int i, long value);

    void bindBlob(int i, byte[] value);
}
