/*
 * Loads the trashed items for the trash grid. It makes one query, newest trashed first, turns the
 * rows into a single TRASH section and flattens that section into the adapter's item list with no
 * headers.
 */
package net.solbeno.android.qube.activity.collection.trash;

import android.database.Cursor;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import net.solbeno.android.qube.activity.collection.CollectionSection;
import net.solbeno.android.qube.activity.collection.CollectionSections;
import net.solbeno.android.qube.activity.collection.RecyclerDataLoader;
import net.solbeno.android.qube.activity.collection.RecyclerViewModel;
import net.solbeno.android.qube.provider.QubeContent;

/**
 * Builds the trash as at most one section, last trashed first, with no section headers.
 */
public class TrashDataLoader extends RecyclerDataLoader {

    @Override
    public List<RecyclerViewModel.ItemInfo> load(QubeContent content, Calendar today) {
        List<CollectionSection> sections = new LinkedList<>();

        Cursor cursor = content.queryTrashedItemsSortedByDateDesc();
        if (cursor != null) {
            try {
                // An empty trash adds no section, so the flattened list comes back empty rather
                // than holding an empty section. A null cursor gives the same result.
                if (cursor.getCount() > 0) {
                    sections.add(CollectionSections.createOneSection(
                            cursor, today, CollectionSection.SectionType.TRASH));
                }
            } finally {
                // Closing in finally releases the cursor even when building the section fails.
                cursor.close();
            }
        }

        return flattenSectionsWithOutHeaders(sections);
    }

}
