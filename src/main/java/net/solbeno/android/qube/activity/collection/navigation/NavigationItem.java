package net.solbeno.android.qube.activity.collection.navigation;

/**
 * A row of the navigation drawer; the view type tells the adapter how to show it.
 */
public class NavigationItem {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_DIVIDER = 1;
    public static final int VIEW_TYPE_MENU = 2;

    public final int viewType;

    public NavigationItem(int viewType) {
        this.viewType = viewType;
    }

}
