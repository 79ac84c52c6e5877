/*
 * Drives the home-screen widget under Robolectric: WidgetConfigActivity, the WidgetProvider
 * callbacks, and the WidgetService intents they start, with widgets created in the shadow
 * AppWidgetManager. Started services are only queued, so tests run the queued intents themselves.
 * They then check activity results, toasts, launched activities and the events logged under the
 * "Reporter" tag.
 */
package net.solbeno.android.qube.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.solbeno.android.qube.activity.welcome.WelcomeActivity;
import net.solbeno.qube.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(application);
    private final ShadowAppWidgetManager shadowManager = shadowOf(manager);

    /**
     * Runs the services that were started, as Android would.
     */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue of started service intents, creating each service and delivering one
        // start command with flags 0 and start id 1. A service started while another runs is
        // picked up by the same loop.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
    }

    private static List<String> reported() {
        List<String> events = new ArrayList<>();
        // Returns messages of the Reporter tag in logging order, such as "Widget-Added {}".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reporter")) {
            events.add(item.msg);
        }
        return events;
    }

    @Test
    public void placingAWidgetPushesItsViewsAndShowsTheResizeToast() {
        int widgetId = shadowManager.createWidget(WidgetProvider.class, R.layout.widget);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // The config activity is only created here; its services run afterwards, so the toast and
        // the report exist before the checks.
        Activity activity = Robolectric.buildActivity(WidgetConfigActivity.class, configure).create().get();
        runStartedServices();

        // The activity must answer OK, return the same widget id, and already be finishing.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        assertEquals(application.getString(R.string.widget_resize_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(reported().contains("Widget-Added {}"));
    }

    @Test
    public void configuringWithoutExtrasAnswersNothingButStillAsksForTheToast() {
        Activity activity = Robolectric.buildActivity(WidgetConfigActivity.class).create().get();

        // Without a widget id the result is CANCELED, yet the first started service is still the
        // toast request; it is read here, not run.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Intent toast = shadowOf(application).getNextStartedService();
        assertEquals(WidgetService.ACTION_SHOW_TOAST, toast.getAction());
    }

    @Test
    public void updatingPushesViewsWhoseIconOpensTheApp() {
        int[] widgetIds = shadowManager.createWidgets(WidgetProvider.class, R.layout.widget, 2);
        // Clears the services started while the widgets were created, so only those started by
        // onUpdate run.
        shadowOf(application).clearStartedServices();

        new WidgetProvider().onUpdate(application, manager, widgetIds);
        runStartedServices();

        for (int widgetId : widgetIds) {
            // Clicking the icon in each widget's pushed views must start WelcomeActivity.
            shadowManager.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
            Intent opened = shadowOf(application).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), opened.getComponent().getClassName());
        }
    }

    private void resize(int widgetId, int minWidth, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidth);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        // The options are stored in the manager and also passed to the callback; the services it
        // starts are run afterwards.
        manager.updateAppWidgetOptions(widgetId, options);
        new WidgetProvider().onAppWidgetOptionsChanged(application, manager, widgetId, options);
        runStartedServices();
    }

    @Test
    public void resizingReportsTheNewSizeInCellsUpToFour() {
        int widgetId = shadowManager.createWidget(WidgetProvider.class, R.layout.widget);
        shadowOf(application).clearStartedServices();

        // A minimum size of 110x180 reports 2 columns by 3 rows, and 250x40 reports 4x1.
        resize(widgetId, 110, 180);
        assertEquals("Widget-Resized_2x3 {}", reported().get(reported().size() - 1));
        resize(widgetId, 250, 40);
        assertEquals("Widget-Resized_4x1 {}", reported().get(reported().size() - 1));

        // A width of 320 at the same height must add no event.
        int before = reported().size();
        resize(widgetId, 320, 40);
        assertEquals(before, reported().size());
    }

    @Test
    public void removingReportsOnceACall() {
        // Deleting two widgets in one call logs a single removal event.
        new WidgetProvider().onDeleted(application, new int[]{1, 2});

        assertEquals(1, reported().size());
        assertEquals("Widget-Removed {}", reported().get(0));
    }
}
