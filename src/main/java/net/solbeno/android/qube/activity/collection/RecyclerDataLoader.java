/*
 * Subclasses turn the content into sections and pass them to one of the flatten helpers, which
 * produce the row list RecyclerViewModel shows.
 */
package net.solbeno.android.qube.activity.collection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.provider.QubeContent;

/**
 * Builds the rows of one grid; runs off the UI thread.
 */
public abstract class RecyclerDataLoader {

    /**
     * today is the time RecyclerViewModel reads when the load starts.
     */
    public abstract List<RecyclerViewModel.ItemInfo> load(QubeContent content, Calendar today);

    protected List<RecyclerViewModel.ItemInfo> flattenSectionsWithOutHeaders(List<CollectionSection> sections) {
        return flatten(sections, false);
    }

    /**
     * Each section's header row comes before its items, and every item knows its header's index.
     */
    protected List<RecyclerViewModel.ItemInfo> flattenSectionsWithHeaders(List<CollectionSection> sections) {
        return flatten(sections, true);
    }

    private static List<RecyclerViewModel.ItemInfo> flatten(List<CollectionSection> sections, boolean withHeaders) {
        List<RecyclerViewModel.ItemInfo> rows = new ArrayList<>();
        // Stays -1 when headers are off, which marks every item as having no header.
        int headerIndex = -1;
        for (CollectionSection section : sections) {
            if (withHeaders) {
                // Records the header's row index before adding it. Sections of 2 and 3 items give
                // rows H0, I, I, H3, I, I, I, so the second section's items carry index 3.
                headerIndex = rows.size();
                rows.add(new RecyclerViewModel.ItemInfo(section, null, headerIndex));
            }
            for (CollectedItem item : section.items) {
                rows.add(new RecyclerViewModel.ItemInfo(section, item, headerIndex));
            }
        }
        return rows;
    }
}
