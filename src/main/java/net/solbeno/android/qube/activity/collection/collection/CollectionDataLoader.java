/*
 * Runs one query for the collected items, newest first, and lets each date section take the run of
 * rows in its time range, in the order today, yesterday, this week, older.
 */
package net.solbeno.android.qube.activity.collection.collection;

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
 * Builds the collection as date sections with headers, newest first; empty sections are left out.
 */
public class CollectionDataLoader extends RecyclerDataLoader {

    /**
     * The order must match the cursor's newest-first sort. createOneSection stops at the first row
     * outside its range, so a section listed out of order would take nothing and leave its rows
     * behind.
     */
    private static final CollectionSection.SectionType[] DATE_SECTIONS = {
            CollectionSection.SectionType.TODAY,
            CollectionSection.SectionType.YESTERDAY,
            CollectionSection.SectionType.THIS_WEEK,
            CollectionSection.SectionType.OLDER};

    @Override
    public List<RecyclerViewModel.ItemInfo> load(QubeContent content, Calendar today) {
        List<CollectionSection> sections = new LinkedList<>();

        Cursor cursor = content.queryCollectedItemsSortedByDateDesc();
        // A null cursor yields an empty row list.
        if (cursor != null) {
            try {
                for (CollectionSection.SectionType type : DATE_SECTIONS) {
                    CollectionSection section = CollectionSections.createOneSection(cursor, today, type);
                    // Empty sections are skipped so that no header appears without items.
                    if (!section.items.isEmpty()) {
                        sections.add(section);
                    }
                }
            } finally {
                // Closes the cursor even when reading a row throws.
                cursor.close();
            }
        }

        return flattenSectionsWithHeaders(sections);
    }

}
