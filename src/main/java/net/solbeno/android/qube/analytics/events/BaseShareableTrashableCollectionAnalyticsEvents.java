package net.solbeno.android.qube.analytics.events;

/**
 * Base of the events of a collection screen whose items can be shared and trashed. The category
 * prefixes every event name.
 */
public abstract class BaseShareableTrashableCollectionAnalyticsEvents {

    protected final String category;

    public BaseShareableTrashableCollectionAnalyticsEvents(String category) {
        this.category = category;
    }

}
