/*
 * Drawer entry for the liked items that shows a count: the row count of the favorites query, read
 * off the UI thread on each adapter refresh.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to navigate to "Likes" in the collection screen
 */
public class FavoritesNavigationItem extends MenuNavigationItem {

    public FavoritesNavigationItem(Context context) {
        super(context.getString(R.string.navigation_favorites), R.mipmap.ic_favorites, true);
    }

    @Override
    public void updateInBg(QubeContent content) {
        // setItemCount closes the cursor after counting.
        setItemCount(content.queryFavoriteItemsSortedByDateDesc());
    }

}
