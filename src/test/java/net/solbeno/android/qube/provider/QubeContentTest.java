/*
 * Robolectric tests for QubeContent on the test application's content resolver: inserting indexed
 * files, list queries with their filters and order, status setters and the EventBus events they
 * post, storage availability, crop backups on disk, deletes, share-app counts and the fileEvents
 * table. setUp builds a fresh QubeContent and registers a Subscriber that records every posted
 * object. tearDown unregisters it. Tests pick events out by class with eventsOf. The static file
 * helper also builds rows for other tests.
 */
package net.solbeno.android.qube.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collecteditem.CropParameters;
import net.solbeno.android.qube.model.QubeFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QubeContentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private QubeContent content;
    /**
     * Filled in posting order, which is what the get(0) and get(2) lookups through eventsOf rely
     * on.
     */
    private final List<Object> events = new ArrayList<>();

    public class Subscriber {
        /**
         * Taking Object means every event type posted while registered is recorded.
         */
        public void onEvent(Object event) {
            events.add(event);
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void setUp() {
        content = new QubeContent(RuntimeEnvironment.getApplication().getContentResolver());
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        // The default bus is process-wide, so a subscriber left registered would keep collecting
        // into a finished test's list.
        EventBus.getDefault().unregister(subscriber);
    }

    /**
     * An available, untouched file as the indexer would add it.
     */
    public static QubeFile file(String storageId, String dir, String name, long collected) {
        // The item's image path is built from storage path, directory and name: "sd",
        // "Pictures/Screenshots", "a.png" gives "/storage/sd/Pictures/Screenshots/a.png", as the
        // first test asserts.
        QubeFile file = new QubeFile();
        file.storageId = storageId;
        file.storagePath = "/storage/" + storageId;
        file.directoryPath = dir;
        file.fileName = name;
        file.originalImagePath = "/originals/" + name;
        file.collectedTimestamp = collected;
        file.isAvailable = true;
        return file;
    }

    /**
     * Reads column 0 of each row as the id and closes the cursor, so each query cursor can go
     * through here only once.
     */
    private List<Long> ids(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Matches with isInstance, so subclasses of type count too, and keeps the posting order.
     */
    private <T> List<T> eventsOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    @Test
    public void addNewFileStoresTheRowAndPostsEvents() {
        // With Send, the single insert posts both an ItemAddedEvent for the item and an
        // ItemsAddedEvent with a count of 1.
        CollectedItem item = content.addNewFile(file("sd", "Pictures/Screenshots", "a.png", 5), QubeContent.EventNotification.Send);

        assertEquals("/storage/sd/Pictures/Screenshots/a.png", item.imagePath);
        assertEquals("/originals/a.png", item.originalImagePath);
        assertEquals(5, item.collectedTimestamp);
        // A new item starts not trashed, not favorite and not shared.
        assertFalse(item.isTrashed || item.isFavorite || item.isShared);
        assertEquals(item.id, eventsOf(QubeContent.ItemAddedEvent.class).get(0).item.id);
        assertEquals(1, eventsOf(QubeContent.ItemsAddedEvent.class).get(0).addedCount);
        assertEquals(Collections.singletonList(item.id), ids(content.queryCollectedItemsSortedByDateDesc()));
    }

    @Test
    public void listsLeaveOutUnavailableRemovedAndTrashedRows() {
        QubeFile unavailable = file("sd", "d", "unavailable.png", 4);
        unavailable.isAvailable = false;
        QubeFile removed = file("sd", "d", "removed.png", 5);
        removed.isRemoved = true;
        content.addNewFiles(Arrays.asList(file("sd", "d", "old.png", 1), file("sd", "d", "new.png", 3),
                unavailable, removed), QubeContent.EventNotification.Send);
        // All four rows count as added, including the unavailable and removed ones, and the whole
        // batch posts a single ItemsChangedEvent.
        assertEquals(4, eventsOf(QubeContent.ItemsAddedEvent.class).get(0).addedCount);
        assertEquals(1, eventsOf(QubeContent.ItemsChangedEvent.class).size());

        CollectedItem older = content.getCollectedItem("sd", "d", "old.png");
        CollectedItem newer = content.getCollectedItem("sd", "d", "new.png");
        // Only the available, not-removed rows are listed, newest first: new (3) before old (1).
        assertEquals(Arrays.asList(newer.id, older.id), ids(content.queryCollectedItemsSortedByDateDesc()));

        content.setItemFavoriteStatus(older, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        content.setItemsSharedTimestamp(Collections.singletonList(newer), QubeContent.EventNotification.DontSend);
        assertEquals(Collections.singletonList(older.id), ids(content.queryFavoriteItemsSortedByDateDesc()));
        assertEquals(Collections.singletonList(newer.id), ids(content.querySharedItemsSortedByDateDesc()));
        assertTrue(ids(content.queryTrashedItemsSortedByDateDesc()).isEmpty());

        // Trashing hides both rows from the collection, favorite and shared lists, even though one
        // is still favorite and the other shared.
        content.setItemsTrashedStatus(Arrays.asList(older, newer), QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
        assertEquals(2, ids(content.queryTrashedItemsSortedByDateDesc()).size());
        assertTrue(ids(content.queryCollectedItemsSortedByDateDesc()).isEmpty());
        assertTrue(ids(content.queryFavoriteItemsSortedByDateDesc()).isEmpty());
        assertTrue(ids(content.querySharedItemsSortedByDateDesc()).isEmpty());
    }

    @Test
    public void statusChangesPostTheChangedItem() throws Exception {
        CollectedItem first = content.addNewFile(file("sd", "d", "1.png", 1), QubeContent.EventNotification.DontSend);
        CollectedItem second = content.addNewFile(file("sd", "d", "2.png", 2), QubeContent.EventNotification.DontSend);

        content.setItemTrashedStatus(first, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
        // The pause keeps the two trash calls from reading the same clock value.
        Thread.sleep(5);
        content.setItemTrashedStatus(second, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
        assertEquals(Arrays.asList(second.id, first.id), ids(content.queryTrashedItemsSortedByDateDesc()));
        assertTrue(eventsOf(QubeContent.ItemTrashedStatusEvent.class).get(0).item.isTrashed);

        content.setItemTrashedStatus(second, QubeContent.TrashedStatus.NotTrashed, QubeContent.EventNotification.Send);
        // Index 2, because each of the two earlier trash calls posted one ItemTrashedStatusEvent
        // before this un-trash.
        assertFalse(eventsOf(QubeContent.ItemTrashedStatusEvent.class).get(2).item.isTrashed);
        // Un-trashing brings second back to the collection list while first stays trashed.
        assertEquals(Collections.singletonList(second.id), ids(content.queryCollectedItemsSortedByDateDesc()));

        content.setItemRemovedStatus(second, QubeContent.RemovedStatus.Removed, QubeContent.EventNotification.Send);
        assertTrue(ids(content.queryCollectedItemsSortedByDateDesc()).isEmpty());
        assertEquals(second.id, eventsOf(QubeContent.ItemRemovedStatusEvent.class).get(0).item.id);
        // The list form with DontSend still clears the removed flag, so the row is listed again.
        content.setItemsRemovedStatus(Collections.singletonList(second), QubeContent.RemovedStatus.NotRemoved, QubeContent.EventNotification.DontSend);
        assertEquals(Collections.singletonList(second.id), ids(content.queryCollectedItemsSortedByDateDesc()));

        content.setItemFavoriteStatus(second, QubeContent.FavoriteStatus.NotFavorite, QubeContent.EventNotification.Send);
        assertFalse(eventsOf(QubeContent.ItemFavoriteStatusEvent.class).get(0).item.isFavorite);
    }

    @Test
    public void favoriteWithOldTimestampKeepsItsPlace() throws Exception {
        CollectedItem first = content.addNewFile(file("sd", "d", "1.png", 1), QubeContent.EventNotification.DontSend);
        CollectedItem second = content.addNewFile(file("sd", "d", "2.png", 2), QubeContent.EventNotification.DontSend);
        content.setItemFavoriteStatus(first, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        // Each pause makes the next favorite call read a later clock.
        Thread.sleep(5);
        content.setItemFavoriteStatus(second, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        content.setItemFavoriteStatus(first, QubeContent.FavoriteStatus.NotFavorite, QubeContent.EventNotification.DontSend);
        Thread.sleep(5);
        content.setItemFavoriteStatus(first, QubeContent.FavoriteStatus.FavoriteWithOldTimestamp, QubeContent.EventNotification.Send);

        // The expected order second, first shows that re-favoriting with the old timestamp does
        // not move first ahead, even though that call ran last.
        assertEquals(Arrays.asList(second.id, first.id), ids(content.queryFavoriteItemsSortedByDateDesc()));
        assertTrue(eventsOf(QubeContent.ItemFavoriteStatusEvent.class).get(0).item.isFavorite);
    }

    @Test
    public void restoreFromTrashResetsFlagsAndPutsItemsFirst() {
        CollectedItem first = content.addNewFile(file("sd", "d", "1.png", 1), QubeContent.EventNotification.DontSend);
        CollectedItem second = content.addNewFile(file("sd", "d", "2.png", 2), QubeContent.EventNotification.DontSend);
        CollectedItem third = content.addNewFile(file("sd", "d", "3.png", 3), QubeContent.EventNotification.DontSend);
        content.setItemFavoriteStatus(first, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        content.setItemsTrashedStatus(Arrays.asList(first, second), QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.DontSend);

        content.setItemRestoredFromTrash(first, QubeContent.EventNotification.Send);
        // first was collected at 1 but now comes before third (collected at 3), so a restored item
        // moves to the top. Its favorite flag is cleared, and the posted trashed-status event
        // shows it not trashed.
        assertEquals(Arrays.asList(first.id, third.id), ids(content.queryCollectedItemsSortedByDateDesc()));
        assertFalse(content.getCollectedItem("sd", "d", "1.png").isFavorite);
        assertFalse(eventsOf(QubeContent.ItemTrashedStatusEvent.class).get(0).item.isTrashed);

        content.setItemsRestoredFromTrash(Collections.singletonList(second), QubeContent.EventNotification.Send);
        assertEquals(3, ids(content.queryCollectedItemsSortedByDateDesc()).size());
        // Both restored items sort above third, which drops to index 2 of 3.
        assertEquals(third.id, (long) ids(content.queryCollectedItemsSortedByDateDesc()).get(2));
    }

    @Test
    public void lookupsFindOnlyTheNamedFiles() {
        // The apostrophe in "it's.png" checks that names with quote characters are still matched.
        content.addNewFiles(Arrays.asList(file("sd", "d", "a.png", 1), file("sd", "d", "it's.png", 2),
                file("sd", "e", "a.png", 3)), QubeContent.EventNotification.DontSend);

        assertNull(content.getCollectedItem("sd", "d", "missing.png"));
        // Only the two names present in directory "d" are found; "x.png" is skipped, and the
        // "a.png" in directory "e" is not picked up.
        List<CollectedItem> found = content.getCollectedItems("sd", "d", Arrays.asList("it's.png", "a.png", "x.png"));
        assertEquals(2, found.size());
        assertTrue(content.getCollectedItems("sd", "d", Collections.<String>emptyList()).isEmpty());
        // The order of directories is not asserted, so they are sorted first.
        assertEquals(Arrays.asList("d", "e"), sorted(content.getIndexedDirectories("sd")));
        assertEquals(3, ids(content.queryIndexedFilesOnStorage("sd")).size());
        assertEquals(1, ids(content.queryIndexedFilesInDirectory("sd", "e")).size());
    }

    /**
     * Sorts in place and returns the same list, so the list passed in must be mutable.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void storageAvailabilityFollowsTheStorage() {
        content.addNewFiles(Arrays.asList(file("sd", "d", "1.png", 1), file("sd", "e", "2.png", 2),
                file("usb", "d", "3.png", 3)), QubeContent.EventNotification.DontSend);

        // sd holds two files and usb one. Marking sd unavailable leaves 1 listed, re-enabling sd/e
        // gives 2, the list form with "sd" drops back to 1, and an empty list changes nothing.
        content.setFilesUnavailable("sd");
        assertEquals(1, ids(content.queryCollectedItemsSortedByDateDesc()).size());
        content.setFilesAvailable("sd", "e");
        assertEquals(2, ids(content.queryCollectedItemsSortedByDateDesc()).size());
        content.setFilesUnavailable(Collections.singletonList("sd"));
        assertEquals(1, ids(content.queryCollectedItemsSortedByDateDesc()).size());
        content.setFilesUnavailable(Collections.<String>emptyList());
        assertEquals(1, ids(content.queryCollectedItemsSortedByDateDesc()).size());

        // Moving the storage root rewrites the stored image path to begin with "/mnt/sd".
        content.updateStoragePath("sd", "/mnt/sd");
        assertEquals("/mnt/sd/e/2.png", content.getCollectedItem("sd", "e", "2.png").imagePath);
    }

    @Test
    public void updateFileKeepsStatusAndPostsTheStoredItem() {
        CollectedItem item = content.addNewFile(file("sd", "d", "1.png", 1), QubeContent.EventNotification.DontSend);
        content.setItemFavoriteStatus(item, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        QubeFile changed = file("sd", "d", "1.png", 99);
        changed.originalImagePath = "/originals/changed.png";

        content.updateFile(changed, QubeContent.EventNotification.Send);

        CollectedItem posted = eventsOf(QubeContent.ItemUpdatedEvent.class).get(0).item;
        assertEquals("/originals/changed.png", posted.originalImagePath);
        assertTrue(posted.isFavorite);
        // The update takes the new original image path but keeps the favorite flag and the stored
        // collected timestamp of 1 rather than 99, and the posted item shows the stored row.
        assertEquals(1, posted.collectedTimestamp);
    }

    @Test
    public void cropParametersArePostedWithTheItem() {
        CollectedItem item = content.addNewFile(file("sd", "d", "1.png", 1), QubeContent.EventNotification.DontSend);
        // An empty anonymous subclass gives a separate instance to compare the posted parameters
        // with.
        CropParameters parameters = new CropParameters() {
        };

        content.setItemCropParameters(item, parameters, QubeContent.EventNotification.Send);
        // Passing null clears the parameters and still posts an event.
        content.setItemCropParameters(item, null, QubeContent.EventNotification.Send);

        List<QubeContent.ItemCropParametersEvent> posted = eventsOf(QubeContent.ItemCropParametersEvent.class);
        assertEquals(parameters, posted.get(0).item.cropParameters);
        assertNull(posted.get(1).item.cropParameters);
    }

    @Test
    public void croppedImageIsBackedUpOnceAndRestored() throws Exception {
        File image = folder.newFile("image.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        File backup = new File(folder.getRoot(), "originals/image.png");
        // The item is built directly, not read from the store, and its backup path points into an
        // "originals" folder that does not exist yet.
        CollectedItem item = new CollectedItem(1, false, false, false, image.getPath(), backup.getPath(), null, 0);
        Bitmap cropped = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);

        // Restoring with no backup present returns false.
        assertFalse(content.restoreOriginalImage(item, QubeContent.EventNotification.Send));
        assertTrue(content.updateCroppedImage(item, cropped, QubeContent.EventNotification.Send));
        assertTrue(content.updateCroppedImage(item, cropped, QubeContent.EventNotification.Send));
        // After two crops the backup still holds the first bytes {1, 2, 3}, so the second crop did
        // not overwrite the backup with the cropped image. Each crop posted one CropUpdatedEvent.
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(backup.toPath())));
        assertFalse(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath())));
        assertEquals(2, eventsOf(QubeContent.CropUpdatedEvent.class).size());

        assertTrue(content.restoreOriginalImage(item, QubeContent.EventNotification.Send));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath())));
        // Restoring copies the backup back over the image, deletes the backup and posts one
        // CropRemovedEvent.
        assertFalse(backup.exists());
        assertEquals(1, eventsOf(QubeContent.CropRemovedEvent.class).size());
    }

    @Test
    public void imageIsNotCroppedWhenItsBackupCannotBeMade() throws Exception {
        File image = folder.newFile("image.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // A file stands where the backup folder should be, so the copy fails.
        File backup = new File(folder.newFile("originals"), "image.png");
        CollectedItem item = new CollectedItem(1, false, false, false, image.getPath(), backup.getPath(), null, 0);

        // The crop is refused: the call returns false, the image keeps its bytes and no
        // CropUpdatedEvent is posted.
        assertFalse(content.updateCroppedImage(item, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), QubeContent.EventNotification.Send));
        assertTrue(Arrays.equals(new byte[]{1, 2, 3}, Files.readAllBytes(image.toPath())));
        assertTrue(eventsOf(QubeContent.CropUpdatedEvent.class).isEmpty());
    }

    @Test
    public void deletesRemoveRowsBackupsAndOptionallyImages() throws Exception {
        QubeFile kept = file("sd", "d", "kept.png", 1);
        // Pointing storage at the temporary folder makes the item's image path resolve to the real
        // files created under "d".
        kept.storagePath = folder.getRoot().getPath();
        kept.originalImagePath = folder.newFile("kept-backup.png").getPath();
        QubeFile gone = file("sd", "d", "gone.png", 2);
        gone.storagePath = folder.getRoot().getPath();
        gone.originalImagePath = folder.newFile("gone-backup.png").getPath();
        folder.newFolder("d");
        File keptImage = folder.newFile("d/kept.png");
        File goneImage = folder.newFile("d/gone.png");
        CollectedItem keptItem = content.addNewFile(kept, QubeContent.EventNotification.DontSend);
        CollectedItem goneItem = content.addNewFile(gone, QubeContent.EventNotification.DontSend);

        content.deleteItem(keptItem, false, QubeContent.EventNotification.Send);
        assertTrue(keptImage.exists());
        // Deleting with false keeps the image file but removes the backup file.
        assertFalse(new File(kept.originalImagePath).exists());
        assertEquals(keptItem.id, eventsOf(QubeContent.ItemDeletedEvent.class).get(0).item.id);

        content.deleteItems(Collections.singletonList(goneItem), true, QubeContent.EventNotification.DontSend);
        // Deleting with true removes the image file as well as its backup.
        assertFalse(goneImage.exists());
        assertFalse(new File(gone.originalImagePath).exists());
        assertEquals(1, eventsOf(QubeContent.ItemsDeletedEvent.class).get(0).deletedCount);
        // Both rows are gone from the storage's index.
        assertTrue(ids(content.queryIndexedFilesOnStorage("sd")).isEmpty());
    }

    @Test
    public void shareAppsCountTheirShares() throws Exception {
        content.addOrUpdateShareApp("mail");
        // A second share from the same package raises its count rather than adding a row, so there
        // are two rows in total. The pause gives chat a later usage time.
        content.addOrUpdateShareApp("mail");
        Thread.sleep(5);
        content.addOrUpdateShareApp("chat");

        Cursor byCount = content.queryShareAppsSortedByUsageCountDesc();
        byCount.moveToFirst();
        // By count, mail (2 shares) comes first; by date, chat, shared last, comes first.
        assertEquals("mail", byCount.getString(byCount.getColumnIndex("PACKAGE")));
        assertEquals(2, byCount.getInt(byCount.getColumnIndex("SHARED_COUNT")));
        byCount.close();
        Cursor byDate = content.queryShareAppsSortedByLastUsageDateDesc();
        byDate.moveToFirst();
        assertEquals("chat", byDate.getString(byDate.getColumnIndex("PACKAGE")));
        assertEquals(2, byDate.getCount());
        byDate.close();
    }

    @Test
    public void fileEventsAreAddedAnalyzedAndDeleted() throws Exception {
        CollectedItem one = new CollectedItem(1, false, false, false, "a", "b", null, 0);
        CollectedItem two = new CollectedItem(2, false, false, false, "a", "b", null, 0);
        // Read before the adds, so it lies at or before the times they record.
        long before = System.currentTimeMillis();

        content.fileEvents.add(one, -2, true);
        content.fileEvents.add(one, -1, true);
        content.fileEvents.add(Arrays.asList(one, two), -1, false);
        content.fileEvents.add(Arrays.asList(one, two), 7, true);
        // Reading the not-analyzed rows twice does not change them, and markAllAnalyzed below
        // empties that list.
        assertEquals(5, content.fileEvents.getNotAnalyzed().size());
        assertEquals(2, content.fileEvents.getByItemAndAgent(1, 2).size());
        // two has events for 7 but not 5: with 5 and 7 the check is true, with 5 alone it is
        // false, and with no agents listed it is false.
        assertTrue(content.fileEvents.isDetectedByAgents(two, 5, 7));
        assertFalse(content.fileEvents.isDetectedByAgents(two, 5));
        assertFalse(content.fileEvents.isDetectedByAgents(two));
        assertTrue(content.fileEvents.wasAgentActive(7, System.currentTimeMillis(), before));
        assertFalse(content.fileEvents.wasAgentActive(7, before - 1, 0));

        content.fileEvents.markAllAnalyzed();
        assertTrue(content.fileEvents.getNotAnalyzed().isEmpty());

        // A cutoff just past the current time removes every row counted for 1 and 2 above.
        content.fileEvents.deleteOlder(1, 2, System.currentTimeMillis() + 1);
        assertTrue(content.fileEvents.getByItemAndAgent(1, 2).isEmpty());
        content.fileEvents.delete(Collections.singletonList(two));
        // Deleting by item removes its events for every agent checked here.
        assertFalse(content.fileEvents.isDetectedByAgents(two, 1, 2, 3, 7));
        content.fileEvents.delete(one);
        assertFalse(content.fileEvents.isDetectedByAgents(one, 1, 2, 3, 7));
    }
}
