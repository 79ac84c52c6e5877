/*
 * A drawer menu entry with the settings title and icon, and no item count shown.
 */
package net.solbeno.android.qube.activity.collection.navigation;

import android.content.Context;

import net.solbeno.android.qube.provider.QubeContent;
import net.solbeno.qube.R;

/**
 * Used to open "Settings" from the collection screen
 */
public class SettingNavigationItem extends MenuNavigationItem {

    public SettingNavigationItem(Context context) {
        super(context.getString(R.string.navigation_settings), R.mipmap.ic_settings, false);
    }

    /**
     * Does nothing, so the entry's item count keeps its initial empty string.
     */
    @Override
    public void updateInBg(QubeContent content) {
    }

}
