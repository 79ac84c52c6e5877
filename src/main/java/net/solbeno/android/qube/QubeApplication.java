/*
 * Initializes QubePreferences with the application context as soon as the app process is created.
 */
package net.solbeno.android.qube;

import android.app.Application;

import net.solbeno.android.qube.preferences.QubePreferences;

public class QubeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        QubePreferences.init(this);
    }
}
