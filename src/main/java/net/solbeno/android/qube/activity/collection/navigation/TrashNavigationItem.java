/*
 * Drawer entry for the trash that shows a count: the row count of the trashed-items query, left
 * blank when that count is zero.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to navigate to "Trash" in the collection screen
 */
public class TrashNavigationItem extends MenuNavigationItem {

    public TrashNavigationItem(Context context) {
        super(context.getString(R.string.navigation_trash), R.mipmap.ic_trash, true);
    }

    @Override
    public void updateInBg(QubeContent content) {
        // setItemCount closes the cursor after counting.
        setItemCount(content.queryTrashedItemsSortedByDateDesc());
    }

}
