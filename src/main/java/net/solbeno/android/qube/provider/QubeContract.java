/*
 * Defines the content URIs and full column lists for the provider's three tables. Each URI's last
 * path segment is the table name, which QubeProvider uses directly. Each PROJECTION_ALL lists the
 * same columns, in the same order, as the matching CREATE TABLE in QubeDatabaseOpenHelper.
 */
package net.solbeno.android.qube.provider;

import android.net.Uri;

/**
 * The URIs and columns of QubeProvider's tables.
 */
public final class QubeContract {

    public static final String AUTHORITY = "net.solbeno.qube.provider";

    /**
     * Every content URI below is built on this base, so changing AUTHORITY changes all of them.
     */
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class CollectedItems {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "FILE");
        public static final String[] PROJECTION_ALL = {"_id", "STORAGE_ID", "STORAGE_PATH", "DIR_PATH",
                "FILE_NAME", "ORIGINAL_IMAGE_PATH", "CROP_PARAMETERS", "LAST_MODIFIED_TIMESTAMP",
                "COLLECTED_TIMESTAMP", "TRASHED_TIMESTAMP", "FAVORITED_TIMESTAMP", "SHARED_TIMESTAMP",
                "IS_AVAILABLE", "IS_REMOVED", "IS_TRASHED", "IS_FAVORITE", "IS_SHARED", "IS_IMPORTED",
                "IS_TUTORIAL"};
    }

    public static final class FileEvents {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "FILE_EVENTS");
        public static final String[] PROJECTION_ALL = {"_id", "FILE_ID", "AGENT_ID",
                "LAST_DETECTION_TIMESTAMP", "IS_ANALYZED"};
    }

    public static final class ShareApps {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "SHARE");
        public static final String[] PROJECTION_ALL = {"_id", "PACKAGE", "SHARED_TIMESTAMP", "SHARED_COUNT"};
    }
}
