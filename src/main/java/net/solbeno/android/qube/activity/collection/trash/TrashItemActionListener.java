/*
 * Handles taps on trashed items the same way the main collection does, inheriting all its
 * behaviour from CollectionItemActionListener.
 */
package net.solbeno.android.qube.activity.collection.trash;

import android.app.Activity;

import net.solbeno.android.qube.activity.collection.collection.CollectionItemActionListener;

/**
 * Opens the tapped trashed screenshot for viewing.
 */
public class TrashItemActionListener extends CollectionItemActionListener {

    public TrashItemActionListener(Activity activity) {
        super(activity);
    }
}
