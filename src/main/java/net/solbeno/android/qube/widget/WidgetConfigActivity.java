/*
 * Runs when a widget is being added: it records an analytics event and, if the launching intent
 * has extras, refreshes the widgets through WidgetService and returns RESULT_OK with the widget
 * id. It then always asks WidgetService to show a resize toast and finishes at once, without
 * showing any UI.
 */
package net.solbeno.android.qube.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.qube.R;

public class WidgetConfigActivity extends Activity {
    public static final String TAG = WidgetConfigActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Reporter.reportEvent(UiAnalyticsEvents.widgetAnalytics.added());

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Without extras no result is set, so the activity finishes with the default
        // RESULT_CANCELED.
        if (extras != null) {
            // If the extra is absent, INVALID_APPWIDGET_ID is read and is still echoed back in the
            // result.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

            WidgetService.update(this, false);

            Intent resultValue = new Intent();
            // The widget host expects the same id returned in the result intent.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        }

        Intent tutorialIntent = new Intent(this, WidgetService.class);
        tutorialIntent.setAction(WidgetService.ACTION_SHOW_TOAST);
        tutorialIntent.putExtra(WidgetService.EXTRA_TOAST_TEXT, getResources().getString(R.string.widget_resize_toast));
        // The toast request goes to WidgetService as a started service, separately from the update
        // call.
        startService(tutorialIntent);

        // Finishing inside onCreate means the activity closes right after starting the service.
        finish();
    }
}
