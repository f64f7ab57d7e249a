// Stand-in for the SQLite Android bindings (org.sqlite.database, not served by Maven Central):
// only the members mSpeed calls, handed on to an android.database.sqlite.SQLiteOpenHelper.
package org.sqlite.database.sqlite;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final Delegate mDelegate;
    private SQLiteDatabase mWrapper;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        // The helper runs on the platform's SQLite in this stub, unlike the SQLite Android
        // bindings, which load their own compiled SQLite library.
        mDelegate = new Delegate(context, name, factory, version);
    }

    public String getDatabaseName() {
        return mDelegate.getDatabaseName();
    }

    public void setWriteAheadLoggingEnabled(boolean enabled) {
        mDelegate.setWriteAheadLoggingEnabled(enabled);
    }

    public SQLiteDatabase getWritableDatabase() {
        return wrap(mDelegate.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return wrap(mDelegate.getReadableDatabase());
    }

    public void close() {
        mDelegate.close();
    }

    public void onConfigure(SQLiteDatabase db) {
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new android.database.sqlite.SQLiteException(
                "Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    // One wrapper per underlying database object.
    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (mWrapper == null || mWrapper.unwrap() != db) {
            mWrapper = new SQLiteDatabase(db);
        }
        return mWrapper;
    }

    private class Delegate extends android.database.sqlite.SQLiteOpenHelper {

        Delegate(Context context, String name,
                 android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            SQLiteOpenHelper.this.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLiteOpenHelper.this.onDowngrade(wrap(db), oldVersion, newVersion);
        }
    }
}
