/*
 * Widget provider callbacks that report removal to analytics and pass every update or options
 * change to WidgetService.update, ignoring the individual widget ids.
 */
package net.solbeno.android.qube.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.reporter.Reporter;

public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = WidgetProvider.class.getSimpleName();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // One removal event is reported per onDeleted call, even if several ids are deleted.
        Reporter.reportEvent(UiAnalyticsEvents.widgetAnalytics.removed());
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids and manager are unused; the service refreshes on its own with the flag false.
        WidgetService.update(context, false);
    }

    @Override
    public void onAppWidgetOptionsChanged(final Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        // Option changes, such as a resize, pass true, unlike onUpdate, which passes false.
        WidgetService.update(context, true);
    }

}
