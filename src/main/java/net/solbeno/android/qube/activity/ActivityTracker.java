/*
 * Keeps one lazily created tracker that remembers the activity last reported visible and forgets
 * it when told none is visible.
 */
package net.solbeno.android.qube.activity;

import android.app.Activity;

/**
 * Knows which of the app's activities is on screen, if any.
 */
public class ActivityTracker {

    private static ActivityTracker instance;

    /**
     * Null before any activity is reported and after onActivityInvisible.
     */
    private Activity mVisibleActivity;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void onActivityVisible(Activity activity) {
        mVisibleActivity = activity;
    }

    public void onActivityInvisible() {
        mVisibleActivity = null;
    }
}
