/*
 * Fragment that only shows the splash layout; it takes no arguments and keeps no state, so
 * newInstance just constructs it.
 */
package net.solbeno.android.qube.activity.welcome;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.solbeno.qube.R;

public class SplashFragment extends Fragment {

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }
}
