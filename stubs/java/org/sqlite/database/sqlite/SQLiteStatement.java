// Stand-in for the SQLite Android bindings (org.sqlite.database, not served by Maven Central):
// only the members mSpeed calls, handed on to android.database.sqlite.SQLiteStatement.
package org.sqlite.database.sqlite;

import java.io.Closeable;

public final class SQLiteStatement implements Closeable {

    private final android.database.sqlite.SQLiteStatement mStatement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        mStatement = statement;
    }

    public void bindNull(int index) {
        mStatement.bindNull(index);
    }

    public void bindLong(int index, long value) {
        mStatement.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        mStatement.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        mStatement.bindString(index, value);
    }

    public void clearBindings() {
        mStatement.clearBindings();
    }

    public void execute() {
        mStatement.execute();
    }

    @Override
    public void close() {
        mStatement.close();
    }

    @Override
    public String toString() {
        return mStatement.toString();
    }
}
