package net.solbeno.android.qube.activity.collection.navigation;

/**
 * Used to draw a divider in the collection screen
 */
public class Divider extends NavigationItem {

    public Divider() {
        super(VIEW_TYPE_DIVIDER);
    }

}
