package net.solbeno.android.qube.activity.collection.navigation;

/**
 * The drawer's header with the app's name.
 */
public class NavigationHeader extends NavigationItem {

    public NavigationHeader() {
        super(VIEW_TYPE_HEADER);
    }

}
