/*
 * Collection screen events: the inherited shown, share and trash events under the "Collection"
 * category.
 */
package net.solbeno.android.qube.analytics.events;

public class CollectionScreenAnalyticsEvents extends BaseShareableTrashableCollectionAnalyticsEvents {

    public CollectionScreenAnalyticsEvents() {
        super("Collection");
    }

}
