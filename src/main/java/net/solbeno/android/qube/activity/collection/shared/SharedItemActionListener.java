/*
 * Handles taps on shared items the same way the main collection does, inheriting all its behaviour
 * from CollectionItemActionListener.
 */
package net.solbeno.android.qube.activity.collection.shared;

import android.app.Activity;

import net.solbeno.android.qube.activity.collection.collection.CollectionItemActionListener;

/**
 * Opens the tapped shared screenshot for viewing.
 */
public class SharedItemActionListener extends CollectionItemActionListener {

    public SharedItemActionListener(Activity activity) {
        super(activity);
    }
}
