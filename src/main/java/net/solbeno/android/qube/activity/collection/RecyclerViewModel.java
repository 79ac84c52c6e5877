package net.solbeno.android.qube.activity.collection;

import android.os.AsyncTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.provider.QubeContent;

/**
 * The rows of one grid, loaded by its RecyclerDataLoader off the UI thread.
 */
public class RecyclerViewModel {

    /**
     * A section header (item is null) or an item, with the index of the header before it (-1 in a
     * list without headers).
     */
    public static final class ItemInfo {
        public final CollectionSection section;
        public final CollectedItem item;
        public final int sectionHeaderIndex;

        public ItemInfo(CollectionSection section, CollectedItem item, int sectionHeaderIndex) {
            this.section = section;
            this.item = item;
            this.sectionHeaderIndex = sectionHeaderIndex;
        }

        public boolean isHeader() {
            return item == null;
        }
    }

    private final QubeContent mContent;
    private final RecyclerDataLoader mDataLoader;
    private List<ItemInfo> mItems = Collections.emptyList();

    public RecyclerViewModel(QubeContent content, RecyclerDataLoader dataLoader) {
        mContent = content;
        mDataLoader = dataLoader;
    }

    public QubeContent getContent() {
        return mContent;
    }

    public List<ItemInfo> getItems() {
        return mItems;
    }

    /**
     * Loads the rows in the background; onLoaded runs on the UI thread once they are in place.
     */
    public void load(final Runnable onLoaded) {
        new AsyncTask<Void, Void, List<ItemInfo>>() {
            @Override
            protected List<ItemInfo> doInBackground(Void... params) {
                return mDataLoader.load(mContent, Calendar.getInstance());
            }

            @Override
            protected void onPostExecute(List<ItemInfo> items) {
                mItems = items;
                onLoaded.run();
            }
        }.execute();
    }
}
