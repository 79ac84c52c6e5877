/*
 * Handles each request as a short-lived started service. update() sends ACTION_UPDATE, which
 * rebuilds the layout for every widget id of WidgetProvider and points its icon at the app's
 * launch activity. After a resize it also reports an analytics event for the new cell size.
 * ACTION_SHOW_TOAST shows the text in EXTRA_TOAST_TEXT, and every command ends with stopSelf.
 */
package net.solbeno.android.qube.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import net.solbeno.android.qube.analytics.AnalyticsEvent;
import net.solbeno.android.qube.analytics.UiAnalyticsEvents;
import net.solbeno.android.qube.analytics.events.WidgetAnalyticsEvents;
import net.solbeno.android.qube.reporter.Reporter;
import net.solbeno.qube.R;

/**
 * Pushes the widget's views to every placed widget, and shows the toasts the widget asks for.
 */
public class WidgetService extends Service {

    public static final String ACTION_UPDATE = WidgetService.class.getCanonicalName() + ".ACTION_UPDATE";
    public static final String ACTION_SHOW_TOAST = WidgetService.class.getCanonicalName() + ".ACTION_SHOW_TOAST";
    public static final String EXTRA_TOAST_TEXT = WidgetService.class.getCanonicalName() + ".EXTRA_TOAST_TEXT";
    /**
     * Private, so only update() sets it; any other start falls back to false.
     */
    private static final String EXTRA_RESIZED = WidgetService.class.getCanonicalName() + ".EXTRA_RESIZED";

    /**
     * @param resized true after a widget was resized: its new size is reported too
     */
    public static void update(Context context, boolean resized) {
        context.startService(new Intent(context, WidgetService.class)
                .setAction(ACTION_UPDATE)
                .putExtra(EXTRA_RESIZED, resized));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing but still reaches stopSelf.
        if (intent != null && ACTION_UPDATE.equals(intent.getAction())) {
            updateWidgets(intent.getBooleanExtra(EXTRA_RESIZED, false));
        } else if (intent != null && ACTION_SHOW_TOAST.equals(intent.getAction())) {
            Toast.makeText(this, intent.getStringExtra(EXTRA_TOAST_TEXT), Toast.LENGTH_LONG).show();
        }
        // stopSelf(startId) stops the service only if no newer start has arrived, so a queued
        // command is still handled.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void updateWidgets(boolean resized) {
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 0 and no flags give one PendingIntent shared by all widgets.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, launch, 0);
        for (int widgetId : manager.getAppWidgetIds(new ComponentName(this, WidgetProvider.class))) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget_icon, openApp);
            manager.updateAppWidget(widgetId, views);
            if (resized) {
                // A minimum width of 250 dp gives (250 + 30) / 70 = 4 columns, and 110 dp gives 2.
                Bundle options = manager.getAppWidgetOptions(widgetId);
                // A widget n cells wide is at least 70 * n - 30 dp wide.
                AnalyticsEvent event = resizedEvent(
                        (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + 30) / 70,
                        (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) + 30) / 70);
                // Null for sizes above 4 cells or below 1, so nothing is reported; 320 dp wide,
                // for example, gives 5 columns.
                if (event != null) {
                    Reporter.reportEvent(event);
                }
            }
        }
    }

    /**
     * @return the event for the size, or null past 4 cells either way
     */
    private static AnalyticsEvent resizedEvent(int columns, int rows) {
        if (columns < 1 || columns > 4 || rows < 1 || rows > 4) {
            return null;
        }
        WidgetAnalyticsEvents events = UiAnalyticsEvents.widgetAnalytics;
        AnalyticsEvent[][] sizes = {
                {events.resized1x1(), events.resized1x2(), events.resized1x3(), events.resized1x4()},
                {events.resized2x1(), events.resized2x2(), events.resized2x3(), events.resized2x4()},
                {events.resized3x1(), events.resized3x2(), events.resized3x3(), events.resized3x4()},
                {events.resized4x1(), events.resized4x2(), events.resized4x3(), events.resized4x4()}};
        // Rows of the table are columns and entries are rows, so 2 columns by 3 rows picks
        // resized2x3. All 16 events are built on each call before one is picked.
        return sizes[columns - 1][rows - 1];
    }
}
