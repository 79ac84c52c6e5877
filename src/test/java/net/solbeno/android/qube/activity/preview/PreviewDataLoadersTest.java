/*
 * Robolectric tests that fill a QubeContent built on the test application's content resolver, then
 * check the preview data loaders and the collection adapter customizer against it. The first test
 * inserts rows through add with rising collected timestamps, flips favorite and trashed flags, and
 * compares each loader's list of image paths. The second registers a Catcher on the default
 * EventBus, so each event posted by a Send call can be passed to isItemUpdateEvent.
 */
package net.solbeno.android.qube.activity.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.preview.collection.CollectionAdapterCustomizer;
import net.solbeno.android.qube.activity.preview.collection.CollectionDataLoader;
import net.solbeno.android.qube.activity.preview.favorites.FavoritesDataLoader;
import net.solbeno.android.qube.activity.preview.trash.TrashDataLoader;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.provider.QubeContentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class PreviewDataLoadersTest {

    /**
     * JUnit makes a new test instance for each test method, so each test builds its own
     * QubeContent.
     */
    private final QubeContent content = new QubeContent(RuntimeEnvironment.getApplication().getContentResolver());

    private CollectedItem add(String name, long collected) {
        // DontSend keeps setup inserts quiet. The image paths come out as "/storage/sd/d/<name>"
        // because QubeContentTest.file sets the storage path to "/storage/" plus the storage id
        // and the directory here is "d".
        return content.addNewFile(QubeContentTest.file("sd", "d", name, collected), QubeContent.EventNotification.DontSend);
    }

    /**
     * Keeps the loader's order, so ordering can be asserted by comparing plain string lists.
     */
    private static List<String> paths(List<CollectedItem> items) {
        String[] paths = new String[items.size()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = items.get(i).imagePath;
        }
        return Arrays.asList(paths);
    }

    @Test
    public void loadersListTheirItemsNewestFirst() {
        // Loading from a store with no rows must give an empty list rather than fail.
        assertTrue(new CollectionDataLoader().loadDataInBg(content).isEmpty());
        CollectedItem old = add("old.png", 1);
        CollectedItem liked = add("liked.png", 2);
        CollectedItem trashed = add("trashed.png", 3);
        add("new.png", 4);
        // The collection list below expects new (4), liked (2), old (1): trashed (3) is left out
        // even though it is newer than liked, and liking keeps liked in the collection.
        content.setItemFavoriteStatus(liked, QubeContent.FavoriteStatus.FavoriteWithNewTimestamp, QubeContent.EventNotification.DontSend);
        content.setItemTrashedStatus(trashed, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.DontSend);

        assertEquals(Arrays.asList("/storage/sd/d/new.png", "/storage/sd/d/liked.png", "/storage/sd/d/old.png"),
                paths(new CollectionDataLoader().loadDataInBg(content)));
        assertEquals(Arrays.asList("/storage/sd/d/liked.png"), paths(new FavoritesDataLoader().loadDataInBg(content)));
        assertEquals(Arrays.asList("/storage/sd/d/trashed.png"), paths(new TrashDataLoader().loadDataInBg(content)));
        // old, collected at 1, sits last at index 2 and carries the id returned when it was
        // inserted.
        assertEquals(old.id, new CollectionDataLoader().loadDataInBg(content).get(2).id);
    }

    public static class Catcher {
        /**
         * Holds only the latest event, so each assertion reads whatever the call just before it
         * posted.
         */
        QubeContent.ItemEvent last;

        public void onEvent(QubeContent.ItemEvent event) {
            last = event;
        }
    }

    @Test
    public void collectionPreviewUpdatesOnItemChangesOnly() {
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        CollectionAdapterCustomizer customizer = new CollectionAdapterCustomizer();
        try {
            CollectedItem item = add("a.png", 1);
            // Favorite and crop changes count as item updates; trashing and deleting do not.
            content.setItemFavoriteStatus(item, QubeContent.FavoriteStatus.NotFavorite, QubeContent.EventNotification.Send);
            assertTrue(customizer.isItemUpdateEvent(catcher.last));
            content.setItemCropParameters(item, null, QubeContent.EventNotification.Send);
            assertTrue(customizer.isItemUpdateEvent(catcher.last));
            content.setItemTrashedStatus(item, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
            assertFalse(customizer.isItemUpdateEvent(catcher.last));
            content.deleteItem(item, false, QubeContent.EventNotification.Send);
            assertFalse(customizer.isItemUpdateEvent(catcher.last));
        } finally {
            // The default bus is shared by every test, so the catcher must come off even when an
            // assertion fails.
            EventBus.getDefault().unregister(catcher);
        }
    }
}
