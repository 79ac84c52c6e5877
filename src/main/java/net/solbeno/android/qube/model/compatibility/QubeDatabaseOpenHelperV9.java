/*
 * Holds schema version 9 of the Qube SQLite database. onCreate builds the FILE, SHARE and
 * FILE_EVENTS tables directly. onUpgrade walks an older database forward one version at a time,
 * through static steps in the V2 to V8 helpers and then upgrade8To9. Each step is keyed by the
 * version it starts from, so an upgrade from 6 to 9 runs the 6, 7 and 8 steps in that order. The
 * 6-to-7 step reads the files directory path through mContext.
 */
package net.solbeno.android.qube.model.compatibility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Qube database version 9
 */
public class QubeDatabaseOpenHelperV9 extends SQLiteOpenHelper {

    private static final String TAG = QubeDatabaseOpenHelperV9.class.getSimpleName();

    private Context mContext;

    protected QubeDatabaseOpenHelperV9() {
        super(null, null, 0, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets the version 9 schema at once, and no upgrade steps run.
        createFileTable(db, "FILE");
        createShareTable(db);
        createFileEventsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cascading upgrades
        int i = oldVersion;
        // Each pass applies the step that starts at version i, e.g. going from 7 to 9 calls the 7
        // step and then the 8 step.
        while (i != newVersion) {
            upgradeToNextVersion(db, i);
            i++;
        }
    }

    private void upgradeToNextVersion(SQLiteDatabase db, int versionToUpgrade) {

        if (versionToUpgrade == 1) {
            QubeDatabaseOpenHelperV2.upgrade1To2(db);

        } else if (versionToUpgrade == 2) {
            QubeDatabaseOpenHelperV3.upgrade2To3(db);

        } else if (versionToUpgrade == 3) {
            QubeDatabaseOpenHelperV4.upgrade3To4(db);

        } else if (versionToUpgrade == 4) {
            QubeDatabaseOpenHelperV5.upgrade4To5(db);

        } else if (versionToUpgrade == 5) {
            QubeDatabaseOpenHelperV6.upgrade5To6(db);

        } else if (versionToUpgrade == 6) {
            QubeDatabaseOpenHelperV7.upgrade6To7(db, mContext.getFilesDir().getAbsolutePath());

        } else if (versionToUpgrade == 7) {
            QubeDatabaseOpenHelperV8.upgrade7To8(db);

        } else if (versionToUpgrade == 8) {
            upgrade8To9(db);

        } else {
            // Any starting version outside 1 to 8 has no step, so the upgrade aborts with an
            // exception.
            throw new RuntimeException("Cannot upgrade database from version " + versionToUpgrade);
        }

    }

    /**
     * Public and static like the earlier steps it is chained with, so it needs no instance.
     */
    public static void upgrade8To9(SQLiteDatabase db) {
        // The new table is kept only if creation succeeds. If setTransactionSuccessful is never
        // reached, endTransaction rolls the change back.
        db.beginTransaction();
        try {
            createFileEventsTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The table name is a parameter, and onCreate passes "FILE". The UNIQUE constraint on storage
     * id, directory and file name uses ON CONFLICT REPLACE, so inserting a row for an existing
     * file replaces the old row instead of failing.
     */
    private static void createFileTable(SQLiteDatabase db, String tableName) {
        String createTableStatement = "CREATE TABLE " + tableName
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + "STORAGE_ID TEXT"
                + ", " + "STORAGE_PATH TEXT"
                + ", " + "DIR_PATH TEXT"
                + ", " + "FILE_NAME TEXT"
                + ", " + "ORIGINAL_IMAGE_PATH TEXT"
                + ", " + "CROP_PARAMETERS TEXT"
                + ", " + "LAST_MODIFIED_TIMESTAMP INTEGER"
                + ", " + "COLLECTED_TIMESTAMP INTEGER"
                + ", " + "TRASHED_TIMESTAMP INTEGER DEFAULT '0'"
                + ", " + "FAVORITED_TIMESTAMP INTEGER DEFAULT '0'"
                + ", " + "SHARED_TIMESTAMP INTEGER DEFAULT '0'"
                + ", " + "IS_AVAILABLE INTEGER"
                + ", " + "IS_REMOVED INTEGER"
                + ", " + "IS_TRASHED INTEGER DEFAULT '0'"
                + ", " + "IS_FAVORITE INTEGER DEFAULT '0'"
                + ", " + "IS_SHARED INTEGER DEFAULT '0'"
                + ", " + "IS_IMPORTED INTEGER DEFAULT '0'"
                + ", " + "IS_TUTORIAL INTEGER DEFAULT '0'"
                + ", " + "UNIQUE "
                + "( "
                + "STORAGE_ID" + ","
                + "DIR_PATH" + ","
                + "FILE_NAME"
                + " ) ON CONFLICT REPLACE"
                + ")";
        db.execSQL(createTableStatement);
    }

    private static void createShareTable(SQLiteDatabase db) {
        // There is one row per PACKAGE. A second insert for the same package replaces the earlier
        // row, resetting any column it leaves out to its default.
        String createTableStatement = "CREATE TABLE " + "SHARE"
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + "PACKAGE TEXT NOT NULL"
                + ", " + "SHARED_TIMESTAMP INTEGER DEFAULT '0'"
                + ", " + "SHARED_COUNT INTEGER DEFAULT '0'"
                + ", " + "UNIQUE "
                + "( "
                + "PACKAGE"
                + " ) ON CONFLICT REPLACE"
                + ")";
        db.execSQL(createTableStatement);
    }

    private static void createFileEventsTable(SQLiteDatabase db) {
        // FILE_ID has no foreign key constraint, so events are not removed along with their file.
        // IS_ANALYZED starts at 0.
        String createTableStatement = "CREATE TABLE " + "FILE_EVENTS"
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", " + "FILE_ID INTEGER"
                + ", " + "AGENT_ID INTEGER"
                + ", " + "LAST_DETECTION_TIMESTAMP INTEGER"
                + ", " + "IS_ANALYZED INTEGER DEFAULT '0' "
                + " ) ";
        db.execSQL(createTableStatement);
    }

}
