/*
 * Handles a tap on a liked item by asking CollectionItemActionListener for its view intent and
 * starting that intent from the fragment.
 */
package net.solbeno.android.qube.activity.collection.favorites;

import android.app.Activity;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collection.ItemActionListener;
import net.solbeno.android.qube.activity.collection.RecyclerFragment;
import net.solbeno.android.qube.activity.collection.collection.CollectionItemActionListener;

/**
 * Opens the tapped liked screenshot for viewing, from the likes grid.
 */
public class FavoritesItemActionListener implements ItemActionListener {

    private final Activity mActivity;
    private final RecyclerFragment mFragment;

    public FavoritesItemActionListener(Activity activity, RecyclerFragment fragment) {
        mActivity = activity;
        mFragment = fragment;
    }

    @Override
    public void onItemClicked(CollectedItem item) {
        // The activity is used only as the intent's context, and the fragment does the launch, so
        // this class needs no other state.
        mFragment.startActivity(CollectionItemActionListener.createViewIntent(mActivity, item));
    }
}
