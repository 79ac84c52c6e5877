package net.solbeno.android.qube.activity.collection.navigation;

/**
 * Used to draw a divider in the collection screen
 */
public class Divider extends NavigationItem {

    /**
     * Takes no Context or strings; the only state set is the value passed to the base constructor.
     */
    public Divider() {
        super(1);
    }

}
