/*
 * Exposes the three SQLite tables through the ContentProvider interface. Every operation first
 * maps the URI to a table name with table(), which accepts only the three bare content URIs from
 * QubeContract. Selection, arguments and values then go straight to SQLiteDatabase. The helper is
 * made in onCreate and opens the database only on the first read or write.
 */
package net.solbeno.android.qube.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Serves the FILE, FILE_EVENTS and SHARE tables under QubeContract's URIs; the last path segment
 * of a URI names its table.
 */
public class QubeProvider extends ContentProvider {

    private QubeDatabaseOpenHelper mDatabaseOpenHelper;

    @Override
    public boolean onCreate() {
        mDatabaseOpenHelper = new QubeDatabaseOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabaseOpenHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that becomes a null result.
        long id = mDatabaseOpenHelper.getWritableDatabase().insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();
        String table = table(uri);
        int inserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row that fails returns -1 and is only left out of the count, while the
                // transaction still commits the rest. For example, three SHARE rows with one null
                // PACKAGE return 2.
                if (db.insert(table, null, value) != -1) {
                    inserted++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDatabaseOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDatabaseOpenHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        // Uri.equals compares whole URIs, so an appended id or query string is rejected rather
        // than routed; the ShareApps URI, for example, yields SHARE.
        if (QubeContract.CollectedItems.CONTENT_URI.equals(uri)
                || QubeContract.FileEvents.CONTENT_URI.equals(uri)
                || QubeContract.ShareApps.CONTENT_URI.equals(uri)) {
            return table;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
}
