package net.solbeno.android.qube.analytics.events;

/**
 * The trash is a collection screen too; its items are only shown, not shared or trashed again.
 */
public class TrashScreenAnalyticsEvents extends BaseShareableTrashableCollectionAnalyticsEvents {

    public TrashScreenAnalyticsEvents() {
        super("Trash");
    }

}
