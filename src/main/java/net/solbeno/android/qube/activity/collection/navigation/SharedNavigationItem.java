/*
 * Drawer entry for the shared list that shows a count: the row count of the shared-items query,
 * read off the UI thread on each adapter refresh.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to navigate to "Shared" in the collection screen
 */
public class SharedNavigationItem extends MenuNavigationItem {

    public SharedNavigationItem(Context context) {
        super(context.getString(R.string.navigation_shared), R.mipmap.ic_shared, true);
    }

    @Override
    public void updateInBg(QubeContent content) {
        // setItemCount closes the cursor after counting.
        setItemCount(content.querySharedItemsSortedByDateDesc());
    }

}
