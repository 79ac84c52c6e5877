/*
 * Adds unlike and undo-unlike events to the shareable, trashable collection event factory. Each
 * call builds a new event in the subclass's category, for example "Likes-Undo_Unlike".
 */
package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

public abstract class BaseUnlikeableCollectionAnalyticsEvents extends BaseShareableTrashableCollectionAnalyticsEvents {

    public BaseUnlikeableCollectionAnalyticsEvents(String category) {
        super(category);
    }

    public AnalyticsEvent unlike() {
        return new AnalyticsEvent(category, "Unlike");
    }

    public AnalyticsEvent undoUnlike() {
        return new AnalyticsEvent(category, "Undo_Unlike");
    }

}
