/*
 * Backs a content authority with one SQLite table in an in-memory database, so tests can register
 * it in place of a system provider and read and write it through ordinary ContentResolver calls.
 * Subclasses supply only the column list. The table is created in onCreate, so the provider must
 * be created before any query or insert reaches it.
 */
package com.velnenor.xperialink.server;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A provider holding one table in memory, standing in for a system provider (call log, SMS) that
 * the host does not have. Every path of its authority reaches the same table.
 */
public abstract class TableProvider extends ContentProvider {
    private final String mColumns;
    private SQLiteDatabase mDb;

    /** @param columns the table's column definitions, e.g. "_id INTEGER PRIMARY KEY, date INTEGER" */
    protected TableProvider(String columns) {
        mColumns = columns;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so its rows last only as long as this provider
        // instance.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE t (" + mColumns + ")");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query("t", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that id is appended
        // to the caller's URI; for example, row 3 on a calls URI gives .../calls/3.
        return ContentUris.withAppendedId(uri, mDb.insert("t", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update("t", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("t", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
