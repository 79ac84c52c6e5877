package net.solbeno.android.qube.analytics.events;

/**
 * Base of the notification and popup events; the category tells them apart.
 */
public abstract class BaseNotificationAnalyticsEvents {

    protected final String category;

    public BaseNotificationAnalyticsEvents(String category) {
        this.category = category;
    }

}
