/*
 * Menu entry for collected items whose background refresh shows how many collected items exist.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;
import android.database.Cursor;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to navigate to "Collected items" in the collection screen
 */
public class CollectionNavigationItem extends MenuNavigationItem {

    public CollectionNavigationItem(Context context) {
        super(context.getString(R.string.navigation_collection), R.mipmap.ic_collection, true);
    }

    @Override
    public void updateInBg(QubeContent content) {
        Cursor cursor = content.queryCollectedItemsSortedByDateDesc();
        if (cursor != null) {
            int itemCount = cursor.getCount();
            // A zero count clears the text instead of showing "0". A null cursor leaves the
            // previous count text unchanged.
            if (itemCount != 0) {
                setItemCount(String.valueOf(itemCount));
            } else {
                setItemCount("");
            }
            // Closed only after getCount, which needs the cursor open.
            cursor.close();
        }
    }

}
