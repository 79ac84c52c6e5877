/*
 * Shows a splash fragment, then opens the collection screen, or opens the collection screen at
 * once when preferences say the welcome screen is no longer wanted. Each resume posts a two-second
 * delayed callback and each pause removes it, so leaving and returning restarts the wait from
 * zero. When the callback fires, the activity clears the preference, starts the collection
 * activity and finishes itself. onStart and onStop report visibility to the activity tracker.
 */
package net.solbeno.android.qube.activity.welcome;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import net.solbeno.android.qube.activity.ActivityTracker;
import net.solbeno.android.qube.activity.collection.CollectionActivity;
import net.solbeno.android.qube.preferences.QubePreferences;
import net.solbeno.qube.R;

public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = WelcomeActivity.class.getSimpleName();

    private Handler mHandler;

    private Runnable mOnSplashDelayFinished = new Runnable() {
        @Override
        public void run() {
            finishAndShowCollection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher shows the welcome screen only until it has been seen once.
        if (!QubePreferences.getInstance().showWelcomeScreen()) {
            // Calling finish inside onCreate makes the framework skip onStart and onResume, so
            // mHandler, still null here, is never used.
            finishAndShowCollection();
            return;
        }
        setContentView(R.layout.activity_welcome);
        mHandler = new Handler();
        showFragment(SplashFragment.newInstance());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.getInstance().onActivityVisible(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startWaitingForSplashDelay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopWaitingForSplashDelay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.getInstance().onActivityInvisible();
    }

    private void startWaitingForSplashDelay() {
        mHandler.postDelayed(mOnSplashDelayFinished, 2 * 1000);
    }

    private void stopWaitingForSplashDelay() {
        mHandler.removeCallbacks(mOnSplashDelayFinished);
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    public void finishAndShowCollection() {
        // The preference is cleared before navigating, so every later launch goes straight to the
        // collection.
        QubePreferences.getInstance().setShowWelcomeScreen(false);

        final Intent collectionIntent = new Intent(this, CollectionActivity.class);
        startActivity(collectionIntent);
        finish();
    }

}
