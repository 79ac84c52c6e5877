/*
 * Supplies the "Shares" category for the inherited shown, share and trash events.
 */
package net.solbeno.android.qube.analytics.events;

public class SharesScreenAnalyticsEvents extends BaseShareableTrashableCollectionAnalyticsEvents {

    public SharesScreenAnalyticsEvents() {
        super("Shares");
    }

}
