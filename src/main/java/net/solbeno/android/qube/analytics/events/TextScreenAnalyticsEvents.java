package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

/**
 * Builds the text screen's events under the "Text" category. Each call returns a new event.
 */
public class TextScreenAnalyticsEvents {

    public AnalyticsEvent pan() {
        return new AnalyticsEvent("Text", "Pan");
    }

    public AnalyticsEvent zoom() {
        return new AnalyticsEvent("Text", "Zoom");
    }

}
