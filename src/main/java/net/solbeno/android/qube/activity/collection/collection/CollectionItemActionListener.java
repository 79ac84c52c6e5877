/*
 * Opening an item builds a view intent for its file and wraps it in a chooser, so the user picks a
 * viewer app. createViewIntent is static and needs only an activity for the chooser title.
 */
package net.solbeno.android.qube.activity.collection.collection;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import net.solbeno.android.qube.activity.collecteditem.CollectedItem;
import net.solbeno.android.qube.activity.collection.ItemActionListener;
import net.solbeno.qube.R;

/**
 * Opens the tapped screenshot for viewing.
 */
public class CollectionItemActionListener implements ItemActionListener {

    private final Activity mActivity;

    public CollectionItemActionListener(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onItemClicked(CollectedItem item) {
        mActivity.startActivity(createViewIntent(mActivity, item));
    }

    public static Intent createViewIntent(Activity activity, CollectedItem item) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(item.imagePath)), "image/*");
        return Intent.createChooser(view, activity.getString(R.string.view_chooser_title));
    }
}
