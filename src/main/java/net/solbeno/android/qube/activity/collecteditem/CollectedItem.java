/*
 * Holds one collected screenshot as a set of final values. It can be built from explicit values,
 * copied from another item, or read from the current row of a database cursor.
 */
package net.solbeno.android.qube.activity.collecteditem;

import android.database.Cursor;

import java.io.File;

/**
 * One row of the FILE table. No code turns the stored crop parameters back into CropParameters,
 * so an item read from the database carries none.
 */
public class CollectedItem {
    public final long id;
    public final boolean isTrashed;
    public final boolean isFavorite;
    public final boolean isShared;
    public final String imagePath;
    public final String originalImagePath;
    public final CropParameters cropParameters;
    public final long collectedTimestamp;

    public CollectedItem(long id, boolean isTrashed, boolean isFavorite, boolean isShared, String imagePath,
                         String originalImagePath, CropParameters cropParameters, long collectedTimestamp) {
        this.id = id;
        this.isTrashed = isTrashed;
        this.isFavorite = isFavorite;
        this.isShared = isShared;
        this.imagePath = imagePath;
        this.originalImagePath = originalImagePath;
        this.cropParameters = cropParameters;
        this.collectedTimestamp = collectedTimestamp;
    }

    /**
     * Copies field by field, so the copy and the source share the same CropParameters object.
     */
    public CollectedItem(CollectedItem item) {
        this(item.id, item.isTrashed, item.isFavorite, item.isShared, item.imagePath, item.originalImagePath,
                item.cropParameters, item.collectedTimestamp);
    }

    /**
     * Reads the cursor's current row without moving it. A flag is true only when stored as exactly
     * 1. imagePath joins STORAGE_PATH, DIR_PATH and FILE_NAME, so "s", "d" and "f.png" give
     * "s/d/f.png". A missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
     */
    public CollectedItem(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("IS_TRASHED")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("IS_FAVORITE")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("IS_SHARED")) == 1,
                new File(new File(cursor.getString(cursor.getColumnIndexOrThrow("STORAGE_PATH")),
                        cursor.getString(cursor.getColumnIndexOrThrow("DIR_PATH"))),
                        cursor.getString(cursor.getColumnIndexOrThrow("FILE_NAME"))).getPath(),
                cursor.getString(cursor.getColumnIndexOrThrow("ORIGINAL_IMAGE_PATH")),
                null,
                cursor.getLong(cursor.getColumnIndexOrThrow("COLLECTED_TIMESTAMP")));
    }
}
