/*
 * Maps the selection menu's ids to QubeContent changes on the selected items, reports trashing to
 * analytics, and then ends selection mode. Share is handed to the fragment and returns at once.
 * Its selection ends later, when the fragment's onItemsShared runs.
 */
package net.solbeno.android.qube.activity.collection.collection;

import android.util.Log;

import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collection.MenuActionListener;
import net.solbeno.android.qube.activity.collection.RecyclerAdapter;
import net.solbeno.android.qube.activity.collection.RecyclerFragment;
import net.solbeno.android.qube.analytics.events.BaseShareableTrashableCollectionAnalyticsEvents;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.qube.R;

/**
 * Shares, likes, unlikes or trashes the selected items of the collection, likes or shared grid.
 */
public class CollectionMenuActionListener implements MenuActionListener {

    private static final String TAG = CollectionMenuActionListener.class.getSimpleName();

    private final RecyclerAdapter mAdapter;
    private final RecyclerFragment mFragment;
    private final String mScreenName;
    private final BaseShareableTrashableCollectionAnalyticsEvents mAnalytics;

    public CollectionMenuActionListener(RecyclerAdapter adapter, RecyclerFragment fragment, String screenName,
                                        BaseShareableTrashableCollectionAnalyticsEvents analytics) {
        mAdapter = adapter;
        mFragment = fragment;
        mScreenName = screenName;
        mAnalytics = analytics;
    }

    @Override
    public int getMenuResource() {
        return R.menu.collection_selection;
    }

    @Override
    public boolean onMenuItemClicked(int itemId, List<CollectedItem> selectedItems) {
        QubeContent content = mAdapter.getContent();
        if (itemId == R.id.action_share) {
            // The fragment marks the items shared once the chooser reports success.
            mFragment.shareItems(selectedItems);
            return true;
        } else if (itemId == R.id.action_like || itemId == R.id.action_unlike) {
            // Liking gives the item a fresh favorite timestamp; unliking sets it to not favorite.
            QubeContent.FavoriteStatus status = itemId == R.id.action_like
                    ? QubeContent.FavoriteStatus.FavoriteWithNewTimestamp : QubeContent.FavoriteStatus.NotFavorite;
            for (CollectedItem item : selectedItems) {
                // DontSend is used for each item, and one notifyCollectedItemsChanged follows the
                // loop, so a batch of N items raises one notification instead of N.
                content.setItemFavoriteStatus(item, status, QubeContent.EventNotification.DontSend);
            }
            content.notifyCollectedItemsChanged();
        } else if (itemId == R.id.action_trash) {
            // A single batch call that sends its own notification, followed by one trash analytics
            // event.
            content.setItemsTrashedStatus(selectedItems, QubeContent.TrashedStatus.Trashed, QubeContent.EventNotification.Send);
            Reporter.reportEvent(mAnalytics.trash());
        } else {
            // Unknown ids return false without logging or leaving selection mode, so the fragment
            // passes them to default handling.
            return false;
        }
        Log.d(TAG, mScreenName + ": menu action on " + selectedItems.size() + " items");
        // Reached only after like, unlike or trash. Share returned earlier and keeps the selection
        // until its result comes back.
        mFragment.onExitSelectionModeClicked();
        return true;
    }
}
