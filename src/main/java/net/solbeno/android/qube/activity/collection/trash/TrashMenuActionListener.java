/*
 * Drives the trash's selection menu. It supplies the menu resource, and for restore or delete it
 * changes the selected items through the adapter's QubeContent with event notification on, then
 * leaves selection mode.
 */
package net.solbeno.android.qube.activity.collection.trash;

import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collection.MenuActionListener;
import net.solbeno.android.qube.activity.collection.RecyclerAdapter;
import net.solbeno.android.qube.activity.collection.RecyclerFragment;
import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Restores the selected trashed items, or deletes them with their files.
 */
public class TrashMenuActionListener implements MenuActionListener {

    private final RecyclerAdapter mAdapter;
    private final RecyclerFragment mFragment;

    public TrashMenuActionListener(RecyclerAdapter adapter, RecyclerFragment fragment) {
        mAdapter = adapter;
        mFragment = fragment;
    }

    @Override
    public int getMenuResource() {
        return R.menu.trash_selection;
    }

    @Override
    public boolean onMenuItemClicked(int itemId, List<CollectedItem> selectedItems) {
        if (itemId == R.id.action_restore) {
            // EventNotification.Send asks QubeContent to post an event, so other registered views
            // can refresh.
            mAdapter.getContent().setItemsRestoredFromTrash(selectedItems, QubeContent.EventNotification.Send);
        } else if (itemId == R.id.action_delete) {
            mAdapter.getContent().deleteItems(selectedItems, true, QubeContent.EventNotification.Send);
        } else {
            // An unknown id returns false and keeps selection mode, which leaves the item for the
            // caller to handle.
            return false;
        }
        mFragment.onExitSelectionModeClicked();
        return true;
    }
}
