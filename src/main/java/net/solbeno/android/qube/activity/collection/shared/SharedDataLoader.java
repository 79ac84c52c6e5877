/*
 * Builds the shared-items list. It queries shared items newest first and wraps them as a single
 * RECENTLY_SHARED section, but only when the cursor is non-null and has rows. It closes the
 * cursor, then flattens the sections without header rows.
 */
package net.solbeno.android.qube.activity.collection.shared;

import android.database.Cursor;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.solbeno.android.qube.activity.collection.CollectionSection;
import net.solbeno.android.qube.activity.collection.CollectionSections;
import net.solbeno.android.qube.activity.collection.RecyclerDataLoader;
import net.solbeno.android.qube.activity.collection.RecyclerViewModel;
import net.solbeno.android.qube.provider.QubeContent;

public class SharedDataLoader extends RecyclerDataLoader {

    @Override
    public List<RecyclerViewModel.ItemInfo> load(QubeContent content, Calendar today) {
        List<CollectionSection> sections = new LinkedList<>();

        Cursor cursor = content.querySharedItemsSortedByDateDesc();
        if (cursor != null) {
            try {
                // With zero rows no section is added, so an empty section list is flattened.
                if (cursor.getCount() > 0) {
                    sections.add(CollectionSections.createOneSection(
                            cursor, today, CollectionSection.SectionType.RECENTLY_SHARED));
                }
            } finally {
                // Runs even if building the section throws, so the cursor is always released.
                cursor.close();
            }
        }

        return flattenSectionsWithOutHeaders(sections);
    }

}
