/*
 * Loads the trashed items, newest first, by querying QubeContent and building one CollectedItem
 * from each cursor row. The cursor is closed in a finally block, so it is released even if
 * building an item throws.
 */
package net.solbeno.android.qube.activity.preview.trash;

import android.database.Cursor;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.preview.ViewModel;
import net.solbeno.android.qube.provider.QubeContent;

public class TrashDataLoader implements ViewModel.DataLoader {

    @Override
    public List<CollectedItem> loadDataInBg(QubeContent qubeContent) {
        // Stays the shared immutable empty list when the query returns null or no rows, so callers
        // must not add to the result.
        List<CollectedItem> data = Collections.emptyList();
        final Cursor cursor = qubeContent.queryTrashedItemsSortedByDateDesc();
        if (cursor != null) {
            try {
                // Checking the count first avoids allocating a list when the cursor has no rows.
                if (cursor.getCount() > 0) {
                    data = new LinkedList<>();
                    while (cursor.moveToNext()) {
                        data.add(new CollectedItem(cursor));
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        return data;
    }

}
