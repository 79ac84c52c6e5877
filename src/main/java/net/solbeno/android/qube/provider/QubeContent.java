package net.solbeno.android.qube.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collecteditem.CropParameters;
import net.solbeno.android.qube.analytics.SystemAnalyticsEvents;
import net.solbeno.android.qube.model.QubeFile;
import net.solbeno.android.qube.reporter.Reporter;

import org.apache.commons.io.FileUtils;

/**
 * This class isolates all ContentProvider operations from the rest of the code.
 */
public class QubeContent {

    private static final String TAG = QubeContent.class.getSimpleName();

    private ContentResolver mContentResolver;

    /**
     * Entry point for FileEvent table.
     */
    public final FileEvents fileEvents;

    public QubeContent(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
        // Created once per QubeContent and bound to its ContentResolver.
        fileEvents = new FileEvents();
    }

    /**
     * Use this method to notify EventBus subscribers about general database change without specifying the details of the change.
     */
    public void notifyCollectedItemsChanged() {
        // Posted without any database access, for callers that changed several rows and want one
        // reload.
        EventBus.getDefault().post(new ItemsChangedEvent());
    }

    /**
     * Use this method to update storage path after storage content changes.
     */
    public void updateStoragePath(final String storageId, final String storagePath) {
        final ContentValues values = new ContentValues();
        values.put("STORAGE_PATH", storagePath);
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "STORAGE_ID = ?", new String[]{storageId});
    }

    /**
     * Use this method to set files unavailable when storage is removed or missing,
     * so they are excluded from queries for available items.
     */
    public void setFilesUnavailable(final String storageId) {
        final ContentValues values = new ContentValues();
        values.put("IS_AVAILABLE", 0);
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "STORAGE_ID = ?", new String[]{storageId});
    }

    /**
     * Use this method to set files unavailable on all storages except the specified ones.
     */
    public void setFilesUnavailable(final List<String> availableStorageIds) {
        // An empty list changes nothing, so no storage is marked unavailable in that case.
        if (availableStorageIds.isEmpty()) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("IS_AVAILABLE", 0);
        // Storage ids are escaped and quoted before they are placed in the SQL. For example, ids a
        // and b become 'a','b'.
        final String storageIdList = createCommaSeparatedList(availableStorageIds);
        if (storageIdList.isEmpty()) {
            return;
        }

        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "STORAGE_ID NOT IN ( " + storageIdList + ")", null);
    }

    /**
     * Use this method to set files available when storage is added or inserted back.
     */
    public void setFilesAvailable(final String storageId, final String dirPath) {
        final ContentValues values = new ContentValues();
        values.put("IS_AVAILABLE", 1);
        // Only rows in this one directory are made available again. Marking rows unavailable, by
        // contrast, applies to a whole storage.
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "STORAGE_ID = ? AND DIR_PATH = ?", new String[]{storageId, dirPath});
    }

    public enum TrashedStatus {
        Trashed, NotTrashed
    }

    public enum FavoriteStatus {
        FavoriteWithNewTimestamp, FavoriteWithOldTimestamp, NotFavorite
    }

    public enum RemovedStatus {
        Removed, NotRemoved
    }

    public enum EventNotification {
        Send, DontSend
    }

    /**
     * Use this method to set temporarily or permanently removed status of CollectedItem.
     */
    public void setItemRemovedStatus(final CollectedItem collectedItem, final RemovedStatus status, final EventNotification eventNotification) {
        final ContentValues values = new ContentValues();
        switch (status) {
            case Removed:
                values.put("IS_REMOVED", 1);
                break;
            case NotRemoved:
                values.put("IS_REMOVED", 0);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id = " + collectedItem.id, null);
        if (EventNotification.Send == eventNotification) {
            final CollectedItem updatedFile = new CollectedItem(collectedItem);
            EventBus.getDefault().post(new ItemRemovedStatusEvent(updatedFile));
        }
    }

    /**
     * Use this method to set trashed or not trashed status of CollectedItem.
     */
    public void setItemTrashedStatus(final CollectedItem collectedItem, final TrashedStatus status, final EventNotification eventNotification) {
        final ContentValues values = new ContentValues();
        final boolean trashed;
        switch (status) {
            case Trashed:
                trashed = true;
                values.put("IS_TRASHED", 1);
                // The trash time is written only when an item is trashed. Untrashing leaves the
                // old value in place, and queryTrashedItemsSortedByDateDesc orders by this column.
                values.put("TRASHED_TIMESTAMP", System.currentTimeMillis());
                break;
            case NotTrashed:
                trashed = false;
                values.put("IS_TRASHED", 0);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id = " + collectedItem.id, null);
        if (EventNotification.Send == eventNotification) {
            // The event item is rebuilt from the caller's copy with only the trashed flag changed.
            // Its other fields are not read again from the database.
            final CollectedItem updatedFile = new CollectedItem(collectedItem.id, trashed, collectedItem.isFavorite,
                    collectedItem.isShared, collectedItem.imagePath, collectedItem.originalImagePath,
                    collectedItem.cropParameters, collectedItem.collectedTimestamp);
            EventBus.getDefault().post(new ItemTrashedStatusEvent(updatedFile));
        }
    }

    /**
     * Use this method to set trashed or not trashed status of multiple CollectedItems.
     */
    public void setItemsTrashedStatus(final List<CollectedItem> collectedItems, final TrashedStatus status, final EventNotification eventNotification) {
        if (collectedItems.isEmpty()) {
            return;
        }

        final ContentValues values = new ContentValues();
        switch (status) {
            case Trashed:
                values.put("IS_TRASHED", 1);
                values.put("TRASHED_TIMESTAMP", System.currentTimeMillis());
                break;
            case NotTrashed:
                values.put("IS_TRASHED", 0);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // createIdList returns an empty string only for an empty list, and that case has already
        // returned above.
        final String itemIdList = createIdList(collectedItems);
        if (itemIdList.isEmpty()) {
            return;
        }

        // Every listed id gets the same update, including one shared TRASHED_TIMESTAMP when items
        // are trashed.
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id IN ( " + itemIdList + " ) ", null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
    }

    /**
     * Use this method to set a favorite or not favorite status of CollectedItem.
     */
    public void setItemFavoriteStatus(final CollectedItem collectedItem, final FavoriteStatus status, final EventNotification eventNotification) {
        final ContentValues values = new ContentValues();
        final boolean isFavorite;

        switch (status) {
            case FavoriteWithNewTimestamp:
                isFavorite = true;
                values.put("IS_FAVORITE", 1);
                // Only this case writes a new favorited time. FavoriteWithOldTimestamp keeps the
                // stored time, so the item keeps its place in the favorites list.
                values.put("FAVORITED_TIMESTAMP", System.currentTimeMillis());
                break;
            case FavoriteWithOldTimestamp:
                isFavorite = true;
                values.put("IS_FAVORITE", 1);
                break;
            case NotFavorite:
                isFavorite = false;
                values.put("IS_FAVORITE", 0);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id = " + collectedItem.id, null);
        if (EventNotification.Send == eventNotification) {
            final CollectedItem updatedItem = new CollectedItem(collectedItem.id, collectedItem.isTrashed, isFavorite,
                    collectedItem.isShared, collectedItem.imagePath, collectedItem.originalImagePath,
                    collectedItem.cropParameters, collectedItem.collectedTimestamp);
            EventBus.getDefault().post(new ItemFavoriteStatusEvent(updatedItem));
        }

        // Analytics are reported whether or not notification was asked for. Both favorite variants
        // count as a like.
        if (isFavorite) {
            Reporter.reportEvent(SystemAnalyticsEvents.itemLiked());
        } else {
            Reporter.reportEvent(SystemAnalyticsEvents.itemUnliked());
        }
    }

    /**
     * Use this method to set temporarily or permanently removed status of multiple CollectedItem's.
     */

    public void setItemsRemovedStatus(final List<CollectedItem> remainingItems, final RemovedStatus status, final EventNotification eventNotification) {
        if (remainingItems.isEmpty()) {
            return;
        }

        final ContentValues values = new ContentValues();
        switch (status) {
            case Removed:
                values.put("IS_REMOVED", 1);
                break;
            case NotRemoved:
                values.put("IS_REMOVED", 0);
                break;
            default:
                throw new UnsupportedOperationException();
        }
        // createIdList returns an empty string only for an empty list, and that case has already
        // returned above.
        final String itemIdList = createIdList(remainingItems);
        if (itemIdList.isEmpty()) {
            return;
        }

        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id IN ( " + itemIdList + " ) ", null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
    }

    /**
     * Use this method to mark multiple CollectedItems as shared.
     */
    public void setItemsSharedTimestamp(final List<CollectedItem> sharedItems, final EventNotification eventNotification) {
        if (sharedItems.isEmpty()) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("IS_SHARED", 1);
        // All listed items receive the same shared time.
        values.put("SHARED_TIMESTAMP", System.currentTimeMillis());
        final String itemIdList = createIdList(sharedItems);
        if (itemIdList.isEmpty()) {
            return;
        }

        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id IN ( " + itemIdList + " ) ", null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
    }

    /**
     * Use this method to mark CollectedItem as restored from trash.
     * Its collectedTimestamp will be marked as now, so it will appear on top in the list.
     * isFavorite, isImported and isShared flags will be reset.
     */
    public void setItemRestoredFromTrash(final CollectedItem collectedItem, final EventNotification eventNotification) {
        final ContentValues values = new ContentValues();
        values.put("IS_TRASHED", 0);
        values.put("IS_FAVORITE", 0);
        values.put("IS_IMPORTED", 0);
        values.put("IS_SHARED", 0);
        // The collected time is reset to now so the restored item sorts first in
        // queryCollectedItemsSortedByDateDesc.
        final long collectedTimestamp = System.currentTimeMillis();
        values.put("COLLECTED_TIMESTAMP", collectedTimestamp);
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id = " + collectedItem.id, null);

        if (EventNotification.Send == eventNotification) {
            // The event item carries the reset values written above.
            final CollectedItem updatedItem = new CollectedItem(collectedItem.id, false, false,
                    false, collectedItem.imagePath, collectedItem.originalImagePath,
                    collectedItem.cropParameters, collectedTimestamp);
            EventBus.getDefault().post(new ItemTrashedStatusEvent(updatedItem));
        }
    }

    /**
     * Use this method to mark multiple CollectedItems as restored from trash.
     * Their collectedTimestamp will be marked as now, so it will appear on top in the list.
     * isFavorite, isImported and isShared flags will be reset.
     */
    public void setItemsRestoredFromTrash(final List<CollectedItem> collectedItems, final EventNotification eventNotification) {
        if (collectedItems.isEmpty()) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("IS_TRASHED", 0);
        values.put("IS_FAVORITE", 0);
        values.put("IS_IMPORTED", 0);
        values.put("IS_SHARED", 0);
        // All listed items receive the same collected time, so they keep no relative order among
        // themselves.
        values.put("COLLECTED_TIMESTAMP", System.currentTimeMillis());
        final String itemIdList = createIdList(collectedItems);
        if (itemIdList.isEmpty()) {
            return;
        }

        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id IN ( " + itemIdList + " ) ", null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
    }

    /**
     * Use this method to set crop parameters of CollectedItem.
     */
    public void setItemCropParameters(final CollectedItem collectedItem, final CropParameters cropParameters, final EventNotification eventNotification) {
        final ContentValues values = new ContentValues();
        // A null CropParameters is stored as an empty string, and the event carries the null.
        values.put("CROP_PARAMETERS", (cropParameters == null) ? "" : cropParameters.toString());
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "_id = " + collectedItem.id, null);

        if (EventNotification.Send == eventNotification) {
            final CollectedItem updatedItem = new CollectedItem(collectedItem.id, collectedItem.isTrashed, collectedItem.isFavorite,
                    collectedItem.isShared, collectedItem.imagePath, collectedItem.originalImagePath,
                    cropParameters, collectedItem.collectedTimestamp);
            EventBus.getDefault().post(new ItemCropParametersEvent(updatedItem));
        }
    }

    /**
     * Use this method to update image after it is cropped.
     * The original image is backed up first if no backup exists yet; cropParameters are kept.
     *
     * @return true when successfully updated
     */
    public boolean updateCroppedImage(final CollectedItem item, final Bitmap croppedBitmap, final EventNotification eventNotification) {
        boolean isOK = false;

        final File imageFile = new File(item.imagePath);
        final File originalFile = new File(item.originalImagePath);

        // The backup is made only when none exists yet, so cropping the same item again keeps the
        // very first uncropped image. If the copy fails, the failure is reported and the image is
        // left uncropped.
        if (!originalFile.exists()) {
            // Throws a RuntimeException when the directory cannot be created. Only IOException is
            // caught here, so that exception leaves this method before the image is touched.
            createOriginalsDirectory(originalFile);
            try {
                FileUtils.copyFile(imageFile, originalFile);
            } catch (final IOException e) {
                Reporter.reportException(e);
                return false;
            }
        }

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            final boolean isCompressed = croppedBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
            fileOutputStream.flush();
            // True only when the bitmap was written and the stream flushed without an exception. A
            // failure on close is reported but does not change the result.
            isOK = isCompressed;
        } catch (final FileNotFoundException e) {
            Reporter.reportException(e);
        } catch (final IOException e) {
            Reporter.reportException(e);
        } finally {
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (final IOException e) {
                Reporter.reportException(e);
            }
        }

        // The crop event is posted only when the write succeeded and the caller asked for
        // notification.
        if (isOK && EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new CropUpdatedEvent(item));
        }

        return isOK;
    }

    /**
     * Use this method to restore image from file backup after it has been cropped and saved.
     *
     * @return true when successfully updated
     */

    public boolean restoreOriginalImage(final CollectedItem item, final EventNotification eventNotification) {
        boolean isOK = false;

        final File originalFile = new File(item.originalImagePath);
        // Without a backup there is nothing to restore. The method returns false and leaves the
        // current image untouched.
        if (!originalFile.exists()) {
            return false;
        }

        final File imageFile = new File(item.imagePath);
        FileOutputStream destination = null;
        FileInputStream source = null;

        try {
            // Opened with append set to false, so the cropped image is truncated and fully
            // replaced by the backup bytes.
            destination = new FileOutputStream(imageFile, false);
            source = new FileInputStream(originalFile);
            byte[] buf = new byte[4096];
            int byteRead;
            // Copies in 4096-byte blocks until read returns -1 at end of file.
            while ((byteRead = source.read(buf)) != -1) {
                destination.write(buf, 0, byteRead);
            }
            // The backup is removed once its bytes have been copied, so a later crop makes a fresh
            // backup. A failed delete is reported, but the restore still counts as a success.
            if (!originalFile.delete()) {
                Reporter.reportException(new RuntimeException("Cannot delete file: " + originalFile.getAbsolutePath()));
            }
            isOK = true;
        } catch (final IOException e) {
            Reporter.reportException(e);
        } finally {
            // Flushing and closing happen here so that they run on both the success path and the
            // error path. Any exceptions they raise are ignored and do not affect isOK.
            if (destination != null) {
                try {
                    destination.flush();
                    destination.close();
                } catch (final IOException e) {
                }
            }
            if (source != null) {
                try {
                    source.close();
                } catch (final IOException e) {
                }
            }
        }

        if (isOK && EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new CropRemovedEvent(item));
        }
        return isOK;
    }

    /**
     * Use this method to delete CollectedItem from Database, its backup file and optionally the image file.
     */
    public void deleteItem(final CollectedItem collectedItem, final boolean removeFromMediaStorage, final EventNotification eventNotification) {
        // The backup file is always deleted. The displayed image is deleted only when
        // removeFromMediaStorage is true. The database row is deleted even if a file delete fails.
        final File originalFile = new File(collectedItem.originalImagePath);
        if (originalFile.exists()) {
            if (!originalFile.delete()) {
                Reporter.reportException(new RuntimeException("Cannot delete file: " + originalFile.getAbsolutePath()));
            }
        }
        if (removeFromMediaStorage) {
            final File imageFile = new File(collectedItem.imagePath);
            if (imageFile.exists()) {
                if (!imageFile.delete()) {
                    Reporter.reportException(new RuntimeException("Cannot delete file: " + imageFile.getAbsolutePath()));
                }
            }
        }
        mContentResolver.delete(QubeContract.CollectedItems.CONTENT_URI, "_id = " + collectedItem.id, null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemDeletedEvent(collectedItem));
        }
    }

    /**
     * Use this method to delete multiple CollectedItems from Database, their backup files and optionally the image files.
     */
    public void deleteItems(final List<CollectedItem> missingItems, final boolean removeFromMediaStorage, final EventNotification eventNotification) {
        if (missingItems.isEmpty()) {
            return;
        }

        final StringBuilder itemIdList = new StringBuilder();
        for (int i = 0; i < missingItems.size(); i++) {
            final CollectedItem collectedItem = missingItems.get(i);
            itemIdList.append(collectedItem.id);
            itemIdList.append(",");

            final File originalFile = new File(collectedItem.originalImagePath);
            if (originalFile.exists()) {
                if (!originalFile.delete()) {
                    Reporter.reportException(new RuntimeException("Cannot delete file: " + originalFile.getAbsolutePath()));
                }
            }
            if (removeFromMediaStorage) {
                final File imageFile = new File(collectedItem.imagePath);
                if (imageFile.exists()) {
                    if (!imageFile.delete()) {
                        Reporter.reportException(new RuntimeException("Cannot delete file: " + imageFile.getAbsolutePath()));
                    }
                }
            }
        }
        // Removes the trailing comma. This is valid only because the list is known to be
        // non-empty. For example, ids 4 and 7 build "4,7," which becomes "4,7".
        itemIdList.deleteCharAt(itemIdList.length() - 1);

        // The rows are deleted after every file has been attempted, whether or not the file
        // deletes succeeded.
        mContentResolver.delete(QubeContract.CollectedItems.CONTENT_URI, "_id IN (" + itemIdList.toString() + ")", null);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
        // Posted every time, whether or not notification was asked for. The count is the size of
        // the list, not the number of rows the provider deleted.
        EventBus.getDefault().post(new ItemsDeletedEvent(missingItems.size()));
    }

    /**
     * Use this method to insert new QubeFile to CollectedItems table.
     */
    public CollectedItem addNewFile(final QubeFile qubeFile, final EventNotification eventNotification) {
        final ContentValues cv = makeContentValues(qubeFile, true);

        final Uri res = mContentResolver.insert(QubeContract.CollectedItems.CONTENT_URI, cv);
        if (res == null) {
            Reporter.reportException(new RuntimeException("Insert failed"));
        }

        // The new row is read back by storage, directory and file name rather than from the
        // returned Uri. getCollectedItem gives null unless exactly one row matches.
        final CollectedItem newItem = getCollectedItem(qubeFile.storageId, qubeFile.directoryPath, qubeFile.fileName);

        if (EventNotification.Send == eventNotification) {
            if (newItem == null) {
                Reporter.reportException(new NullPointerException());
            }
            EventBus.getDefault().post(new ItemAddedEvent(newItem));
        }
        // Posted every time, whether or not notification was asked for and whether or not the
        // insert returned a Uri. The count is always 1.
        EventBus.getDefault().post(new ItemsAddedEvent(1));

        return newItem;
    }

    /**
     * Use this method to insert multiple new QubeFiles to CollectedItems table.
     */
    public void addNewFiles(final List<QubeFile> fileToImport, final EventNotification eventNotification) {
        if (fileToImport.isEmpty()) {
            return;
        }

        final ContentValues[] contentValues = new ContentValues[fileToImport.size()];
        for (int i = 0; i < fileToImport.size(); i++) {
            final QubeFile qubeFile = fileToImport.get(i);
            final ContentValues cv = makeContentValues(qubeFile, true);
            contentValues[i] = cv;
        }
        // One ContentValues per file, all built as new rows.
        mContentResolver.bulkInsert(QubeContract.CollectedItems.CONTENT_URI, contentValues);
        if (EventNotification.Send == eventNotification) {
            EventBus.getDefault().post(new ItemsChangedEvent());
        }
        // The count is the size of the list, not the number of rows the provider inserted.
        EventBus.getDefault().post(new ItemsAddedEvent(fileToImport.size()));
    }

    /**
     * Use this method to update the database after file has been modified (e.g. after external editing).
     */
    public void updateFile(final QubeFile qubeFile, final EventNotification eventNotification) {
        // Passing false means only the location, original image path and last-modified time are
        // written. Status flags, crop parameters and the collected, trashed, favorited and shared
        // timestamps keep their stored values.
        final ContentValues values = makeContentValues(qubeFile, false);
        mContentResolver.update(QubeContract.CollectedItems.CONTENT_URI, values,
                "STORAGE_ID = ? AND DIR_PATH = ? AND FILE_NAME = ?",
                new String[]{String.valueOf(qubeFile.storageId), qubeFile.directoryPath, qubeFile.fileName});

        // The item is read back after the update, so the event carries the values the database now
        // holds.
        if (EventNotification.Send == eventNotification) {
            final CollectedItem updatedItem = getCollectedItem(qubeFile.storageId, qubeFile.directoryPath, qubeFile.fileName);
            if (updatedItem == null) {
                Reporter.reportException(new NullPointerException());
            }
            // The event is posted even when the row was not found.
            EventBus.getDefault().post(new ItemUpdatedEvent(updatedItem));
        }
    }

    /**
     * Use this method to query cursor for available, not removed and not trashed CollectedItems sorted by collected date descending.
     */
    public Cursor queryCollectedItemsSortedByDateDesc() {
        // Every list query excludes rows that are unavailable or removed. This list also excludes
        // trashed rows.
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "IS_AVAILABLE = 1 AND "
                        + "IS_REMOVED = 0 AND "
                        + "IS_TRASHED = 0", null,
                "COLLECTED_TIMESTAMP DESC");
    }

    /**
     * Use this method to query cursor for trashed CollectedItems sorted by trashed date descending.
     */
    public Cursor queryTrashedItemsSortedByDateDesc() {
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "IS_AVAILABLE = 1 AND "
                        + "IS_REMOVED = 0 AND "
                        + "IS_TRASHED = 1", null,
                "TRASHED_TIMESTAMP DESC");
    }

    /**
     * Use this method to query cursor for favorite CollectedItems sorted by favorited date descending.
     */
    public Cursor queryFavoriteItemsSortedByDateDesc() {
        // Favorite and shared items that sit in the trash are left out, because IS_TRASHED = 0 is
        // part of the filter.
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "IS_AVAILABLE = 1 AND "
                        + "IS_REMOVED = 0 AND "
                        + "IS_FAVORITE = 1 AND "
                        + "IS_TRASHED = 0", null,
                "FAVORITED_TIMESTAMP DESC");
    }


    /**
     * Use this method to query cursor for shared CollectedItems sorted by shared date descending.
     */
    public Cursor querySharedItemsSortedByDateDesc() {
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "IS_AVAILABLE = 1 AND "
                        + "IS_REMOVED = 0 AND "
                        + "IS_SHARED = 1 AND "
                        + "IS_TRASHED = 0", null,
                "SHARED_TIMESTAMP DESC");
    }

    /**
     * Use this method to query cursor for all CollectedItems that are located on specified storage.
     */
    public Cursor queryIndexedFilesOnStorage(final String storageId) {
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "STORAGE_ID = ?", new String[]{storageId}, null);
    }

    /**
     * Use this method to query cursor for all CollectedItems that are located in specified directory.
     */
    public Cursor queryIndexedFilesInDirectory(final String storageId, final String dirPath) {
        return mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "STORAGE_ID = ? AND DIR_PATH = ?",
                new String[]{storageId, dirPath}, null);
    }

    public List<String> getIndexedDirectories(final String storageId) {
        // A set is used because every file in a directory adds its own row with the same DIR_PATH.
        // The returned order is not defined.
        final Set<String> indexedDirectories = new HashSet<String>();
        final Cursor cursor = mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, new String[]{"DIR_PATH"},
                "STORAGE_ID = ?", new String[]{storageId}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    indexedDirectories.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return new LinkedList<String>(indexedDirectories);
    }

    /**
     * Use this method to create ContentValues object for insert() or update() operation.
     */
    public static ContentValues makeContentValues(final QubeFile qubeFile, final boolean isNewFile) {
        final ContentValues values = new ContentValues();
        values.put("STORAGE_ID", qubeFile.storageId);
        values.put("STORAGE_PATH", qubeFile.storagePath);
        values.put("DIR_PATH", qubeFile.directoryPath);
        values.put("FILE_NAME", qubeFile.fileName);
        values.put("ORIGINAL_IMAGE_PATH", qubeFile.originalImagePath);
        values.put("LAST_MODIFIED_TIMESTAMP", qubeFile.lastModifiedTimestamp);
        // Only a new row gets its status flags, crop parameters and timestamps from the QubeFile.
        // Each boolean is stored as 1 or 0.
        if (isNewFile) {
            values.put("CROP_PARAMETERS", qubeFile.cropParameters);
            values.put("COLLECTED_TIMESTAMP", qubeFile.collectedTimestamp);
            values.put("TRASHED_TIMESTAMP", qubeFile.trashedTimestamp);
            values.put("FAVORITED_TIMESTAMP", qubeFile.favoritedTimestamp);
            values.put("SHARED_TIMESTAMP", qubeFile.sharedTimestamp);
            values.put("IS_IMPORTED", qubeFile.isImported ? 1 : 0);
            values.put("IS_TUTORIAL", qubeFile.isTutorial ? 1 : 0);
            values.put("IS_AVAILABLE", qubeFile.isAvailable ? 1 : 0);
            values.put("IS_REMOVED", qubeFile.isRemoved ? 1 : 0);
            values.put("IS_TRASHED", qubeFile.isTrashed ? 1 : 0);
            values.put("IS_FAVORITE", qubeFile.isFavorite ? 1 : 0);
            values.put("IS_SHARED", qubeFile.isShared ? 1 : 0);

        }
        return values;
    }

    /**
     * Use this method to get the CollectedItem for specified location.
     *
     * @return the CollectedItem or null when the location is unindexed
     */
    public CollectedItem getCollectedItem(final String storageId, final String directoryPath, final String fileName) {
        CollectedItem collectedItem = null;
        final Cursor cursor = mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "STORAGE_ID = ? AND DIR_PATH = ? AND FILE_NAME = ?",
                new String[]{storageId, directoryPath, fileName}, null);
        if (cursor != null) {
            try {
                // A row is used only when exactly one row matches. Zero matches or duplicate
                // matches both give null.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    collectedItem = new CollectedItem(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return collectedItem;
    }

    /**
     * Use this method to get CollectedItems from specified directory that are named in specified way.
     */
    public List<CollectedItem> getCollectedItems(final String storageId, final String directoryPath, final List<String> fileNames) {
        final String fileNameList = createCommaSeparatedList(fileNames);
        // No file names means no query is run, and the result is an empty list that cannot be
        // modified.
        if (fileNameList.isEmpty()) {
            return Collections.emptyList();
        }

        final List<CollectedItem> collectedItems = new ArrayList<CollectedItem>();
        final Cursor cursor = mContentResolver.query(QubeContract.CollectedItems.CONTENT_URI, QubeContract.CollectedItems.PROJECTION_ALL,
                "STORAGE_ID = ? AND "
                        + "DIR_PATH = ? AND "
                        + "FILE_NAME IN ( " + fileNameList + " ) ",
                new String[]{storageId, directoryPath}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final CollectedItem collectedItem = new CollectedItem(cursor);
                    collectedItems.add(collectedItem);
                }
            } finally {
                cursor.close();
            }
        }
        return collectedItems;
    }

    /**
     * Creates the parent directory of the given file if it doesn't exist yet.
     */
    private void createOriginalsDirectory(final File originalFile) {
        //need to create directory to save original pictures
        final File originalsDir = originalFile.getParentFile();
        if (!originalsDir.exists()) {
            if (!originalsDir.mkdirs()) {
                throw new RuntimeException("Cannot create directory: " + originalsDir.getAbsolutePath());
            }
        }
    }

    /**
     * Use this method to add new ShareApp or increase counters after sharing.
     */
    public void addOrUpdateShareApp(final String packageName) {
        final Cursor cursor = mContentResolver.query(QubeContract.ShareApps.CONTENT_URI, new String[]{"SHARED_COUNT"},
                "PACKAGE = ? ",
                new String[]{packageName}, null);

        // With no existing row the count starts at 0, so the first share of a package stores 1.
        // Otherwise the inserted row carries the previous count plus one and the current time.
        int sharedCount = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sharedCount = cursor.getInt(0);
            }
            cursor.close();
        }

        final ContentValues contentValues = new ContentValues();
        contentValues.put("PACKAGE", packageName);
        contentValues.put("SHARED_COUNT", sharedCount + 1);
        contentValues.put("SHARED_TIMESTAMP", System.currentTimeMillis());
        mContentResolver.insert(QubeContract.ShareApps.CONTENT_URI, contentValues);
    }

    /**
     * Use this method to query cursor for ShareApps sorted by last usage date descending.
     */
    public Cursor queryShareAppsSortedByLastUsageDateDesc() {
        return mContentResolver.query(QubeContract.ShareApps.CONTENT_URI, QubeContract.ShareApps.PROJECTION_ALL,
                null, null, "SHARED_TIMESTAMP DESC");
    }

    /**
     * Use this method to query cursor for ShareApps sorted by usage count descending.
     */
    public Cursor queryShareAppsSortedByUsageCountDesc() {
        return mContentResolver.query(QubeContract.ShareApps.CONTENT_URI, QubeContract.ShareApps.PROJECTION_ALL,
                null, null, "SHARED_COUNT DESC");
    }

    /**
     * Use this method to create a string of comma-separated IDs suitable for query like SELECT * WHERE _id IN (1,2,3).
     */
    private String createIdList(final List<CollectedItem> collectedItems) {
        final String itemIdList;
        if (collectedItems.isEmpty()) {
            itemIdList = "";
        } else {
            final StringBuilder idList = new StringBuilder();
            for (int i = 0; i < collectedItems.size(); i++) {
                idList.append(collectedItems.get(i).id);
                idList.append(",");
            }
            // Removes the trailing comma. For example, items with ids 1, 2 and 3 give "1,2,3".
            idList.deleteCharAt(idList.length() - 1);
            itemIdList = idList.toString();
        }
        return itemIdList;
    }

    /**
     * Use this method to create a string of comma-separated, properly escaped strings suitable for query like SELECT * WHERE name IN ('a','b','c').
     */
    private String createCommaSeparatedList(final List<String> strings) {
        final String commaSeparatedList;
        if (strings.isEmpty()) {
            commaSeparatedList = "";
        } else {
            final StringBuilder list = new StringBuilder();
            for (int i = 0; i < strings.size(); i++) {
                // Each value is wrapped in single quotes, and any quote inside it is doubled. For
                // example, a and b'c give 'a','b''c'.
                final String escapedString = DatabaseUtils.sqlEscapeString(strings.get(i));
                list.append(escapedString);
                list.append(",");
            }
            list.deleteCharAt(list.length() - 1);
            commaSeparatedList = list.toString();
        }
        return commaSeparatedList;
    }

    /**
     * Builds a list of agent ids for an IN clause. For example, agents 1 and 3 give "1,3". No ids
     * gives an empty string.
     */
    private String createCommaSeparatedList(final int... numbers) {
        final String listOfNumbers;
        if (numbers.length == 0) {
            listOfNumbers = "";
        } else {
            final StringBuilder list = new StringBuilder();
            for (int i = 0; i < numbers.length; i++) {
                list.append(numbers[i]);
                list.append(",");
            }
            list.deleteCharAt(list.length() - 1);
            listOfNumbers = list.toString();
        }
        return listOfNumbers;
    }

    /**
     * The constructors are private, so only QubeContent can create these events. The nested
     * subclasses can still call the private constructor.
     */
    public static class ItemEvent {
        public final CollectedItem item;

        private ItemEvent(final CollectedItem item) {
            this.item = item;
        }
    }

    public static final class ItemAddedEvent extends ItemEvent {
        private ItemAddedEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemUpdatedEvent extends ItemEvent {
        private ItemUpdatedEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemDeletedEvent extends ItemEvent {
        private ItemDeletedEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemRemovedStatusEvent extends ItemEvent {
        private ItemRemovedStatusEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemTrashedStatusEvent extends ItemEvent {
        private ItemTrashedStatusEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemFavoriteStatusEvent extends ItemEvent {
        private ItemFavoriteStatusEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class CropUpdatedEvent extends ItemEvent {
        private CropUpdatedEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class CropRemovedEvent extends ItemEvent {
        private CropRemovedEvent(final CollectedItem item) {
            super(item);
        }
    }

    public static final class ItemCropParametersEvent extends ItemEvent {
        private ItemCropParametersEvent(final CollectedItem item) {
            super(item);
        }
    }

    /**
     * Posted every time, whether or not notification was asked for.
     */
    public static final class ItemsAddedEvent {
        public final int addedCount;

        private ItemsAddedEvent(final int addedCount) {
            this.addedCount = addedCount;
        }
    }

    /**
     * Posted every time, whether or not notification was asked for.
     */
    public static final class ItemsDeletedEvent {
        public final int deletedCount;

        private ItemsDeletedEvent(final int deletedCount) {
            this.deletedCount = deletedCount;
        }
    }

    /**
     * Carries no details. Subscribers are expected to reload whatever they show.
     */
    public static final class ItemsChangedEvent {

    }

    /**
     * Class with information about single event detected by Agent on one of the files.
     */
    public static final class FileEvent {
        public final long collectedItemId;
        public final int agentId;
        public final long detectionTimestamp;

        /**
         * The cursor must include FILE_ID, AGENT_ID and LAST_DETECTION_TIMESTAMP. Each column is
         * looked up by name on every row.
         */
        public FileEvent(final Cursor cursor) {
            collectedItemId = cursor.getLong(cursor.getColumnIndex("FILE_ID"));
            agentId = cursor.getInt(cursor.getColumnIndex("AGENT_ID"));
            detectionTimestamp = cursor.getLong(cursor.getColumnIndex("LAST_DETECTION_TIMESTAMP"));
        }
    }

    /**
     * A non-static inner class, so it uses the enclosing instance's ContentResolver.
     */
    public final class FileEvents {

        /**
         * Use this method to add event for specified file and agent (or for all agents).
         * Agent id -2 adds nothing, -1 adds events for agents 1 to 3.
         */
        public void add(final CollectedItem collectedItem, final int agentId, final boolean agentRequiresAnalysis) {
            switch (agentId) {
                // -2 adds no rows. -1 adds one row each for agents 1, 2 and 3 through three
                // separate inserts.
                case -2:
                    // do not add anything because the agent doesn't know
                    break;
                case -1:
                    // add event for all agents
                    ContentValues contentValues = createContentValues(collectedItem, 1, agentRequiresAnalysis);
                    mContentResolver.insert(QubeContract.FileEvents.CONTENT_URI, contentValues);

                    contentValues = createContentValues(collectedItem, 2, agentRequiresAnalysis);
                    mContentResolver.insert(QubeContract.FileEvents.CONTENT_URI, contentValues);

                    contentValues = createContentValues(collectedItem, 3, agentRequiresAnalysis);
                    mContentResolver.insert(QubeContract.FileEvents.CONTENT_URI, contentValues);
                    break;
                default:
                    // add event only for given agent
                    contentValues = createContentValues(collectedItem, agentId, agentRequiresAnalysis);
                    mContentResolver.insert(QubeContract.FileEvents.CONTENT_URI, contentValues);
                    break;
            }
        }

        /**
         * Use this method to add event for specified files and agent (or for all agents).
         * Agent id -2 adds nothing, -1 adds events for agents 1 to 3.
         */
        public void add(final List<CollectedItem> collectedItems, final int agentId, final boolean agentRequiresAnalysis) {
            // Agent id -2 or an empty list inserts nothing, so bulkInsert is never handed a
            // zero-length array.
            if (agentId != -2 && !collectedItems.isEmpty()) {
                ContentValues[] contentValues = new ContentValues[collectedItems.size()];
                switch (agentId) {
                    // All three agents share one array that is overwritten on every pass. The
                    // bulkInsert has to stay inside the agent loop, before the next pass
                    // overwrites the entries. With 3 items this makes three bulkInserts of 3 rows
                    // each, 9 rows in all.
                    case -1:
                        // add event for all agents
                        for (int agent = 1; agent < 4; agent++) {
                            for (int i = 0; i < collectedItems.size(); i++) {
                                final CollectedItem collectedItem = collectedItems.get(i);
                                contentValues[i] = createContentValues(collectedItem, agent, agentRequiresAnalysis);
                            }
                            mContentResolver.bulkInsert(QubeContract.FileEvents.CONTENT_URI, contentValues);
                        }
                        break;
                    default:
                        // add event only for given agent
                        for (int i = 0; i < collectedItems.size(); i++) {
                            final CollectedItem collectedItem = collectedItems.get(i);
                            contentValues[i] = createContentValues(collectedItem, agentId, agentRequiresAnalysis);
                        }
                        mContentResolver.bulkInsert(QubeContract.FileEvents.CONTENT_URI, contentValues);
                        break;
                }
            }
        }

        /**
         * Use this method to delete all events for specific file.
         */
        public void delete(CollectedItem collectedItem) {
            // Removes the file's events for every agent.
            mContentResolver.delete(QubeContract.FileEvents.CONTENT_URI,
                    "FILE_ID = ?",
                    new String[]{String.valueOf(collectedItem.id)});
        }

        /**
         * Use this method to delete all events for specified files.
         */
        public void delete(List<CollectedItem> collectedItems) {
            final String itemIdList = createIdList(collectedItems);
            // An empty list returns without touching the table.
            if (itemIdList.isEmpty()) {
                return;
            }
            mContentResolver.delete(QubeContract.FileEvents.CONTENT_URI,
                    "FILE_ID IN ( " + itemIdList + ") ", null);
        }

        /**
         * Use this method to delete events older than specified timestamp.
         */
        public void deleteOlder(long collectedItemId, int agentId, long detectionTimestamp) {
            // The comparison is strictly older, so an event at exactly detectionTimestamp is kept.
            mContentResolver.delete(QubeContract.FileEvents.CONTENT_URI,
                    "FILE_ID = ?  AND "
                            + "AGENT_ID = ?  AND "
                            + "LAST_DETECTION_TIMESTAMP < ? ",
                    new String[]{String.valueOf(collectedItemId), String.valueOf(agentId), String.valueOf(detectionTimestamp)});
        }

        /**
         * Use this method to get all file events that were not analyzed yet within agents.
         */
        public List<FileEvent> getNotAnalyzed() {
            final List<FileEvent> fileEvents = new ArrayList<FileEvent>();
            // Newest detections come first.
            final Cursor cursor = mContentResolver.query(QubeContract.FileEvents.CONTENT_URI, QubeContract.FileEvents.PROJECTION_ALL,
                    "IS_ANALYZED = 0 ",
                    null,
                    "LAST_DETECTION_TIMESTAMP DESC ");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final FileEvent fileEvent = new FileEvent(cursor);
                        fileEvents.add(fileEvent);
                    }
                } finally {
                    cursor.close();
                }
            }
            return fileEvents;
        }

        /**
         * Use this method to mark all file events already analyzed by agents.
         */
        public void markAllAnalyzed() {
            ContentValues contentValues = new ContentValues();
            contentValues.put("IS_ANALYZED", 1);
            // Marks every pending event as analyzed, including ones inserted after getNotAnalyzed
            // was called.
            mContentResolver.update(QubeContract.FileEvents.CONTENT_URI, contentValues,
                    "IS_ANALYZED = 0 ", null);
        }

        /**
         * Use this method to check whether specified file was detected by any of specified agents.
         */
        public boolean isDetectedByAgents(CollectedItem collectedItem, int... agentIds) {
            final String numberList = createCommaSeparatedList(agentIds);
            // Passing no agent ids returns false without running a query.
            if (numberList.isEmpty()) {
                return false;
            }

            boolean isDetected = false;
            final Cursor cursor = mContentResolver.query(QubeContract.FileEvents.CONTENT_URI, QubeContract.FileEvents.PROJECTION_ALL,
                    "FILE_ID = ?  AND "
                            + "AGENT_ID IN ( " + numberList + " ) ",
                    new String[]{String.valueOf(collectedItem.id)},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                isDetected = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return isDetected;
        }

        /**
         * Use this method to check events detected by specified agent for specified file.
         */
        public List<FileEvent> getByItemAndAgent(long collectedItemId, int agentId) {
            final List<FileEvent> fileEvents = new ArrayList<FileEvent>();
            final Cursor cursor = mContentResolver.query(QubeContract.FileEvents.CONTENT_URI, QubeContract.FileEvents.PROJECTION_ALL,
                    "FILE_ID = ?  AND "
                            + "AGENT_ID = ? ",
                    new String[]{String.valueOf(collectedItemId), String.valueOf(agentId)},
                    "LAST_DETECTION_TIMESTAMP DESC ");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        final FileEvent fileEvent = new FileEvent(cursor);
                        fileEvents.add(fileEvent);
                    }
                } finally {
                    cursor.close();
                }
            }
            return fileEvents;
        }

        /**
         * Use this method to check whether an Agent was analyzing any file between specified times.
         */
        public boolean wasAgentActive(int agentId, long maxTimestamp, long minTimestamp) {
            boolean isActive = false;
            // Both bounds are inclusive. The maximum comes before the minimum in the parameter
            // list.
            final Cursor cursor = mContentResolver.query(QubeContract.FileEvents.CONTENT_URI, QubeContract.FileEvents.PROJECTION_ALL,
                    "AGENT_ID = ?  AND "
                            + "LAST_DETECTION_TIMESTAMP <= ?  AND "
                            + "LAST_DETECTION_TIMESTAMP >= ? ",
                    new String[]{String.valueOf(agentId), String.valueOf(maxTimestamp), String.valueOf(minTimestamp)},
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                isActive = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return isActive;
        }

        /**
         * Use this method to create ContentValues necessary for insertion into FileEvents table.
         */
        private ContentValues createContentValues(final CollectedItem collectedItem, final int agentId, final boolean agentRequiresAnalysis) {
            final ContentValues contentValues = new ContentValues();
            contentValues.put("FILE_ID", collectedItem.id);
            contentValues.put("AGENT_ID", agentId);
            // Each row gets its own insertion time, so the rows from one add call may differ by a
            // few milliseconds.
            contentValues.put("LAST_DETECTION_TIMESTAMP", System.currentTimeMillis());
            // When analysis is required the row is stored with IS_ANALYZED = 0, so getNotAnalyzed
            // returns it. Otherwise it is inserted already marked as analyzed.
            contentValues.put("IS_ANALYZED", agentRequiresAnalysis ? 0 : 1);
            return contentValues;
        }
    }
}
