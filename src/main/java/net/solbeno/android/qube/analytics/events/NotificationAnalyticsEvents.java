/*
 * Notification event factory that fixes the category to "Notification".
 */
package net.solbeno.android.qube.analytics.events;

public class NotificationAnalyticsEvents extends BaseNotificationAnalyticsEvents {

    public NotificationAnalyticsEvents() {
        super("Notification");
    }

}
