package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

/**
 * Base of the events of a collection screen whose items can be shared and trashed. The category
 * prefixes every event name.
 */
public abstract class BaseShareableTrashableCollectionAnalyticsEvents {

    protected final String category;

    public BaseShareableTrashableCollectionAnalyticsEvents(String category) {
        this.category = category;
    }

    public AnalyticsEvent shown() {
        return new AnalyticsEvent(category, "Shown");
    }

    public AnalyticsEvent share() {
        return new AnalyticsEvent(category, "Share");
    }

    public AnalyticsEvent trash() {
        return new AnalyticsEvent(category, "Trash");
    }

}
