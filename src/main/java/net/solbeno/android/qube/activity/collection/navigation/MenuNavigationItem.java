package net.solbeno.android.qube.activity.collection.navigation;

import android.database.Cursor;

import net.solbeno.android.qube.provider.QubeContent;

/**
 * A drawer entry with an icon and a title, and for the lists the count of their items.
 */
public abstract class MenuNavigationItem extends NavigationItem {

    public final String title;
    public final int icon;
    public final boolean showsItemCount;
    private volatile String mItemCount = "";

    public MenuNavigationItem(String title, int icon, boolean showsItemCount) {
        super(VIEW_TYPE_MENU);
        this.title = title;
        this.icon = icon;
        this.showsItemCount = showsItemCount;
    }

    public String getItemCount() {
        return mItemCount;
    }

    public void setItemCount(String itemCount) {
        mItemCount = itemCount;
    }

    /**
     * Reads what the entry shows from the database; called off the UI thread.
     */
    public abstract void updateInBg(QubeContent content);

    /**
     * Shows the cursor's row count, or nothing for none, and closes it.
     */
    protected void setItemCount(Cursor cursor) {
        if (cursor != null) {
            setItemCount(cursor.getCount() != 0 ? String.valueOf(cursor.getCount()) : "");
            cursor.close();
        }
    }

}
