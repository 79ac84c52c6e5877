package net.solbeno.android.qube.activity.collection;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;

/**
 * What a tap on an item does while the grid is not in selection mode.
 */
public interface ItemActionListener {
    void onItemClicked(CollectedItem item);
}
