package net.solbeno.android.qube.activity.collection;

import java.util.List;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;

/**
 * The selection mode's menu and what its entries do with the selected items.
 */
public interface MenuActionListener {
    int getMenuResource();

    /**
     * @return true when the entry was handled
     */
    boolean onMenuItemClicked(int itemId, List<CollectedItem> selectedItems);
}
