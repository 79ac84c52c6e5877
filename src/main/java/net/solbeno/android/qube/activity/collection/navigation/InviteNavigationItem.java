/*
 * A drawer menu entry with the invite title and icon, and no item count shown.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to open "Invite friends" from the collection screen
 */
public class InviteNavigationItem extends MenuNavigationItem {

    public InviteNavigationItem(Context context) {
        super(context.getString(R.string.navigation_invite), R.mipmap.ic_invite, false);
    }

    /**
     * Does nothing, so the entry's item count keeps its initial empty string.
     */
    @Override
    public void updateInBg(QubeContent content) {
    }

}
