/*
 * Instance methods, each of which returns a new event pairing the fixed Quick_Setting category
 * with an on or off action for one of the two toggles.
 */
package net.solbeno.android.qube.analytics.events;

import net.solbeno.android.qube.analytics.AnalyticsEvent;

/**
 * Builds the quick-settings notification's events under the "Quick_Setting" category.
 */
public class QuickSettingAnalyticsEvents {

    /**
     * On and off are separate actions, not one action carrying a value.
     */
    public AnalyticsEvent floatingScreenshotButtonOn() {
        return new AnalyticsEvent("Quick_Setting", "FSB_On");
    }

    public AnalyticsEvent floatingScreenshotButtonOff() {
        return new AnalyticsEvent("Quick_Setting", "FSB_Off");
    }

    public AnalyticsEvent shakeOn() {
        return new AnalyticsEvent("Quick_Setting", "Shake_On");
    }

    public AnalyticsEvent shakeOff() {
        return new AnalyticsEvent("Quick_Setting", "Shake_Off");
    }

}
