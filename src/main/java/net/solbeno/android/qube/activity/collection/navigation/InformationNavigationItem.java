/*
 * Menu entry for the information screen. Its background refresh does nothing, so this class sets
 * no item count.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to navigate to "Information" in the collection screen
 */
public class InformationNavigationItem extends MenuNavigationItem {

    public InformationNavigationItem(Context context) {
        super(context.getString(R.string.navigation_information), R.mipmap.ic_info, false);
    }

    @Override
    public void updateInBg(QubeContent content) {
    }

}
