/*
 * Checks what Reporter writes to the "Reporter" log tag for analytics events and how
 * AnalyticsEvent renders itself. A logged message is category-action followed by a properties map
 * in which only the label shows. toString and the JSON and map forms carry the label and value
 * only when a label was given.
 */
package net.solbeno.android.qube.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import net.solbeno.android.qube.reporter.Reporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    /**
     * Takes the newest entry under the tag, so each assertion sees the event reported just before
     * it; it throws if nothing was logged.
     */
    private static ShadowLog.LogItem lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Reporter");
        return logs.get(logs.size() - 1);
    }

    @Test
    public void eventsReachTheLogByName() {
        Reporter.reportEvent(UiAnalyticsEvents.widgetAnalytics.resized2x3());
        assertEquals("Widget-Resized_2x3 {}", lastLog().msg);

        Reporter.reportEvent(UiAnalyticsEvents.likesScreenAnalytics.unlike());
        assertEquals("Likes-Unlike {}", lastLog().msg);

        Reporter.reportEvent(UiAnalyticsEvents.textScreenAnalytics.zoom());
        assertEquals("Text-Zoom {}", lastLog().msg);

        Reporter.reportEvent(new AnalyticsEvent("Popup", "Shown", "big", 3));
        // The value 3 does not show in the logged properties, only the label "big".
        assertEquals("Popup-Shown {label=big}", lastLog().msg);
    }

    @Test
    public void labelAndValueAppearOnlyWithALabel() throws Exception {
        AnalyticsEvent plain = new AnalyticsEvent("Likes", "Unlike");
        AnalyticsEvent labelled = new AnalyticsEvent("Likes", "Unlike", "x", 3);

        // The two-argument event prints just category and action; the four-argument one joins all
        // four parts with dashes, giving "Likes-Unlike-x-3".
        assertEquals("Likes-Unlike", plain.toString());
        assertEquals("Likes-Unlike-x-3", labelled.toString());
        assertFalse(plain.getPropertiesAsJson().has("label"));
        assertEquals("x", labelled.getPropertiesAsJson().getString("label"));
        assertEquals("x", labelled.getPropertiesAsMap().get("label"));
    }
}
