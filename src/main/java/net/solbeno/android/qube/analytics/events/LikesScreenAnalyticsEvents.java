/*
 * Event factory for the likes screen that fixes the category to "Likes".
 */
package net.solbeno.android.qube.analytics.events;

public class LikesScreenAnalyticsEvents extends BaseUnlikeableCollectionAnalyticsEvents {

    public LikesScreenAnalyticsEvents() {
        super("Likes");
    }

}
