/*
 * Builds a fresh AnalyticsEvent under the "Tutorial" category on each call, with each method
 * supplying one fixed action name.
 */
package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

public class TutorialAnalyticsEvents {

    public AnalyticsEvent firstLaunchTipsShown() {
        return new AnalyticsEvent("Tutorial", "First_Launch_Tips_Shown");
    }

    public AnalyticsEvent widgetTutorialShown() {
        return new AnalyticsEvent("Tutorial", "Widget_Tutorial_Shown");
    }

    public AnalyticsEvent homescreenClicked() {
        return new AnalyticsEvent("Tutorial", "Homescreen_Clicked");
    }

}
