package net.solbeno.android.qube.reporter;

import android.util.Log;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

/**
 * No analytics or crash service is here, so events and exceptions go to the Android log.
 */
public class Reporter {

    private static final String TAG = Reporter.class.getSimpleName();

    public static void reportEvent(AnalyticsEvent event) {
        Log.i(TAG, event.getName() + " " + event.getPropertiesAsMap());
    }

    public static void reportException(Throwable throwable) {
        Log.e(TAG, throwable.toString(), throwable);
    }
}
