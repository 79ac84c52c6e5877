/*
 * Builds the SQLite schema behind QubeProvider. SQLiteOpenHelper calls onCreate once, when qube.db
 * does not yet exist, and onCreate runs the three CREATE TABLE statements whose columns match
 * QubeContract's projections.
 */
package net.solbeno.android.qube.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the version 9 schema: the FILE, SHARE and FILE_EVENTS tables.
 */
public class QubeDatabaseOpenHelper extends SQLiteOpenHelper {

    public QubeDatabaseOpenHelper(Context context) {
        // A higher version number makes SQLiteOpenHelper call onUpgrade on databases already
        // created at version 9.
        super(context, "qube.db", null, 9);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Inserting a storage id, directory and file name that already exist triggers ON CONFLICT
        // REPLACE. It deletes the old row and inserts a new one with a new _id, so unsupplied
        // columns such as IS_FAVORITE go back to 0.
        db.execSQL("CREATE TABLE FILE (_id INTEGER PRIMARY KEY AUTOINCREMENT, STORAGE_ID TEXT,"
                + " STORAGE_PATH TEXT, DIR_PATH TEXT, FILE_NAME TEXT, ORIGINAL_IMAGE_PATH TEXT,"
                + " CROP_PARAMETERS TEXT, LAST_MODIFIED_TIMESTAMP INTEGER, COLLECTED_TIMESTAMP INTEGER,"
                + " TRASHED_TIMESTAMP INTEGER DEFAULT '0', FAVORITED_TIMESTAMP INTEGER DEFAULT '0',"
                + " SHARED_TIMESTAMP INTEGER DEFAULT '0', IS_AVAILABLE INTEGER, IS_REMOVED INTEGER,"
                + " IS_TRASHED INTEGER DEFAULT '0', IS_FAVORITE INTEGER DEFAULT '0',"
                + " IS_SHARED INTEGER DEFAULT '0', IS_IMPORTED INTEGER DEFAULT '0',"
                + " IS_TUTORIAL INTEGER DEFAULT '0',"
                + " UNIQUE (STORAGE_ID, DIR_PATH, FILE_NAME) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE SHARE (_id INTEGER PRIMARY KEY AUTOINCREMENT, PACKAGE TEXT NOT NULL,"
                + " SHARED_TIMESTAMP INTEGER DEFAULT '0', SHARED_COUNT INTEGER DEFAULT '0',"
                + " UNIQUE (PACKAGE) ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE FILE_EVENTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, FILE_ID INTEGER,"
                + " AGENT_ID INTEGER, LAST_DETECTION_TIMESTAMP INTEGER, IS_ANALYZED INTEGER DEFAULT '0')");
    }

    /**
     * Version 9 is the first version this helper knows, so there is nothing to upgrade from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
