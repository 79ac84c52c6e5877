/*
 * Popup event factory that reuses the notification events under category "Popup".
 */
package net.solbeno.android.qube.analytics.events;

public class PopupAnalyticsEvents extends BaseNotificationAnalyticsEvents {

    public PopupAnalyticsEvents() {
        super("Popup");
    }

}
